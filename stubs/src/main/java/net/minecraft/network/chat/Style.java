// Stand-in for net.minecraft.network.chat.Style, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** Immutable: a colour (nullable) and the set of formats (bold, italic, ...). */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final TextColor color;
    private final Set<ChatFormatting> formats;

    private Style(TextColor color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** getColor: null when no colour is set. */
    public TextColor m_131135_() {
        return color;
    }

    public boolean hasFormat(ChatFormatting format) {
        return formats.contains(format);
    }

    /** This style with the format applied: RESET clears, a colour replaces the colour, a format adds. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        if (format.isColor()) {
            return new Style(TextColor.fromLegacyFormat(format), formats);
        }
        EnumSet<ChatFormatting> f = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        f.add(format);
        return new Style(color, f);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && s.formats.equals(formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, formats);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", formats=" + formats + "}";
    }
}
