// Stand-in for net.minecraft.network.chat.MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Keeps its text as a plain string, where the game's MutableComponent keeps it as
 * ComponentContents.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getContents() {
        return text;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            m_130940_(f);
        }
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.text.equals(text) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, style, siblings);
    }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (siblings.isEmpty() ? "" : siblings) + (style.equals(Style.EMPTY) ? "" : style);
    }
}
