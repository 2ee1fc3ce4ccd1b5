package com.example.examplemod.marketplace.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Base class for each tab's content.
 *
 * Responsibilities:
 * - Receive client events (mouse, keyboard, scroll)
 * - Render a header and the tab-specific content
 * - Keep its own scroll state
 *
 * Subclasses override renderContent(), mouseClicked(), keyPressed(), mouseScrolled()
 */
public abstract class MarketScreenTab {
    protected final int x, y, width, height;
    protected final Font font;
    protected int scrollOffset = 0;

    // Layout constants shared by all tabs
    protected static final int HEADER_HEIGHT = 14;
    protected static final int LINE_HEIGHT = 10;

    /**
     * The rectangle is fixed at construction; moving a tab means building a new one.
     */
    protected MarketScreenTab(int x, int y, int width, int height, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
    }

    /**
     * Called each frame. Renders the header, then the content.
     */
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Header first, so content drawn later lands on top wherever the two overlap.
        renderHeader(g);
        renderContent(g, mouseX, mouseY, partialTick);
    }

    /**
     * Render the tab-specific content area.
     * Subclasses override this, not the base render().
     */
    protected abstract void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Called when the tab becomes active */
    public void onTabActivated() {}

    /** Called when mouse is clicked in this tab area. Return true if event was consumed. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    /** Called when a key is pressed in this tab. Return true if event was consumed. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    /** Called when a character is typed in this tab. Return true if event was consumed. */
    public boolean charTyped(char codePoint, int modifiers) { return false; }

    /** Called when the mouse moves with a button held in this tab. Return true if event was consumed. */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    /** Called when a mouse button is released in this tab. Return true if event was consumed. */
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    /** Render the tab header with styling */
    protected void renderHeader(GuiGraphics g) {
        int headerBg = 0x22000000;
        int divider = 0xFF3E4552;

        // Subtle background
        g.m_280509_(x + 2, y, x + width - 2, y + HEADER_HEIGHT, headerBg);
        // One-pixel divider just under the header, so content should start at y + HEADER_HEIGHT +
        // 1 (y + 15). Both bars are inset 2 px from each side.
        g.m_280509_(x + 2, y + HEADER_HEIGHT, x + width - 2, y + HEADER_HEIGHT + 1, divider);
    }

    /**
     * Handle scroll within tab. The offset never goes below zero.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Compound assignment truncates the result to int. Example: offset 10 and delta 0.25 give
        // 7.5, stored as 7. A negative delta increases the offset.
        scrollOffset -= delta * 10;
        scrollOffset = Math.max(scrollOffset, 0);
        // Always reports the scroll as consumed, even when the offset is already clamped at zero.
        return true;
    }
}
