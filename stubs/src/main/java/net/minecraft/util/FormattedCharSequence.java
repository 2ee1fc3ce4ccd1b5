// Stand-in for net.minecraft.util.FormattedCharSequence, written from the mod's calls.
package net.minecraft.util;

/** A line ready for drawing; the stand-in keeps only its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String getString();
}
