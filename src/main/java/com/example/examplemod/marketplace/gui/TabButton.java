package com.example.examplemod.marketplace.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Button used for tab switching.
 *
 * Features:
 * - Active tab highlighted with bright border
 * - Inactive tabs with subtle background
 * - Hover state changes background color
 * - Centered text rendered with the font directly
 */
public class TabButton extends Button {
    /**
     * Fixed at construction, so switching tabs needs new buttons to move the highlight.
     */
    private final boolean selected;

    public TabButton(int x, int y, int width, int height, Component message, boolean selected, OnPress onPress) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.selected = selected;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean isHovered = this.f_93622_;

        // Background color depends on selection + hover state
        int bgColor = selected ? 0xFF3C82FF : isHovered ? 0xFF4C5866 : 0xFF343A44;
        int borderColor = selected ? 0xFF74A7FF : 0xFF404552;
        // Selected tabs always use white text. Otherwise f_93623_ chooses between the light and
        // dim gray.
        int textColor = selected ? 0xFFFFFFFF : this.f_93623_ ? 0xFFE6E6E6 : 0xFFAAAAAA;

        // Widget bounds
        int x = this.m_252754_();
        int y = this.m_252907_();
        int x2 = x + this.f_93618_;
        int y2 = y + this.f_93619_;

        // Border
        g.m_280509_(x, y, x2, y2, borderColor);
        // Fill
        g.m_280509_(x + 1, y + 1, x2 - 1, y2 - 1, bgColor);
        // Active tab: extend the fill over the bottom border
        if (selected) {
            // Covers the bottom border row and one pixel below the widget's own bounds.
            g.m_280509_(x + 1, y2 - 1, x2 - 1, y2 + 1, bgColor);
        }

        // Draw centered text
        Font font = Minecraft.m_91087_().f_91062_;
        int textWidth = font.m_92852_(this.m_6035_());
        // Centers the text. Example: width 60 and text width 30 give an offset of 15.
        int textX = x + (this.f_93618_ - textWidth) / 2;
        // Assumes an 8 px glyph height. Example: height 20 gives a 6 px top offset.
        int textY = y + (this.f_93619_ - 8) / 2;

        g.m_280614_(font, this.m_6035_(), textX, textY, textColor, false);
    }
}
