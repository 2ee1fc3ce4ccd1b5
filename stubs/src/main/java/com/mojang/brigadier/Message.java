// Stand-in for Brigadier's Message, written from the mod's calls (Component extends it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
