// Stand-in for net.minecraft.network.chat.TextColor, written from the mod's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    /** The colour of a colour format, null for other formats. */
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.m_126665_(), format.name().toLowerCase()) : null;
    }

    /** getValue: RGB */
    public int m_131265_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name != null ? name : String.format("#%06X", value);
    }
}
