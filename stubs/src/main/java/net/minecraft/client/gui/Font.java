// Stand-in for net.minecraft.client.gui.Font, written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

/** A fixed-width font: every character is 6 px wide, § formatting codes take no room, lines are 9 px high. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : CHAR_WIDTH * visibleCount(text, text.length());
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text that is at most maxWidth wide. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int step = codeLength(text, i);
            if (!isCode(text, i)) {
                if (width + CHAR_WIDTH > maxWidth) {
                    break;
                }
                width += CHAR_WIDTH;
            }
            i += step;
        }
        return text.substring(0, i);
    }

    /** plainSubstrByWidth(text, maxWidth, tail): as m_92834_, or with tail the longest end of the text that fits. */
    public String m_92837_(String text, int maxWidth, boolean tail) {
        if (!tail) {
            return m_92834_(text, maxWidth);
        }
        int start = text.length();
        while (start > 0 && m_92895_(text.substring(start - 1)) <= maxWidth) {
            start--;
        }
        return text.substring(start);
    }

    /** Visible characters (code points that are not part of a § code) in text[0, end). */
    private static int visibleCount(String text, int end) {
        int count = 0;
        int i = 0;
        while (i < end) {
            if (!isCode(text, i)) {
                count++;
            }
            i += codeLength(text, i);
        }
        return count;
    }

    private static boolean isCode(String text, int i) {
        return text.charAt(i) == '\u00a7';
    }

    /** Length in chars of the unit at i: a § code with its letter, or one code point. */
    private static int codeLength(String text, int i) {
        if (isCode(text, i)) {
            return i + 1 < text.length() ? 1 + Character.charCount(text.codePointAt(i + 1)) : 1;
        }
        return Character.charCount(text.codePointAt(i));
    }
}
