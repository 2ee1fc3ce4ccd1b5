// Stand-in for net.minecraft.network.chat.FormattedText, written from the mod's calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
