// Stand-in for net.minecraft.network.chat.Component, written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    /** The component's own text, without siblings. */
    String getContents();

    List<Component> getSiblings();

    /** getStyle */
    Style m_7383_();

    /** Plain text: own text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    /** getVisualOrderText */
    default FormattedCharSequence m_7532_() {
        String text = getString();
        return () -> text;
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
