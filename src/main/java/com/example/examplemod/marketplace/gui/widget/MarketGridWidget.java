/*
 * Lays market entries out as a scrolling grid of square slots, highlights the hovered and selected
 * ones, and reports clicks through the onSelect callback. render re-reads the list from
 * entriesSupplier each frame, clamps scrollRow to that list, and records the entry under the
 * pointer in hovered. renderHoverLabel and getHoveredEntry read that field, so they reflect the
 * most recent render. mouseClicked and mouseScrolled work on the list captured by the last render
 * or setEntries, using the same cell geometry as render.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;

public class MarketGridWidget {
    private final int x, y, width, height;
    /**
     * Each cell steps cellSize + 2 pixels, and a slot of cellSize - 4 is drawn inside it.
     */
    private final int cellSize;
    private final int columns;
    private final Font font;

    private static final int CELL_PADDING = 4;

    private final Consumer<MarketEntryView> onSelect;
    private final Supplier<List<MarketEntryView>> entriesSupplier;

    /**
     * Index of the first visible row, kept between 0 and the total rows minus the visible rows.
     */
    private int scrollRow = 0;
    /**
     * Compared by reference in render, so the highlight lasts only while the supplier keeps
     * returning the same entry objects.
     */
    private MarketEntryView selected = null;
    private MarketEntryView hovered = null;
    /**
     * Replaced by the supplier's list on every render, so a list given to setEntries lasts only
     * until the next frame.
     */
    private List<MarketEntryView> entries = new ArrayList<>();

    private static final int BACKGROUND = 0xFF2D2D2D;
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int SLOT_BG = 0xFF4A5568;
    private static final int SLOT_BORDER_DEFAULT = 0x20FFFFFF;
    private static final int SLOT_BORDER_HOVER = 0x80FFFFFF;
    private static final int HOVER_OVERLAY = 0x20FFFFFF;
    private static final int SELECTED_BORDER = 0xFFFFD700;
    private static final int SELECTED_GLOW = 0x40FFD700;
    private static final int INNER_SHADOW = 0x40000000;
    private static final int INNER_HIGHLIGHT = 0x20FFFFFF;

    public MarketGridWidget(int x, int y, int width, int height,
                            int cellSize, int columns,
                            Consumer<MarketEntryView> onSelect,
                            Supplier<List<MarketEntryView>> entriesSupplier,
                            Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.columns = columns;
        this.onSelect = onSelect;
        this.entriesSupplier = entriesSupplier;
        this.font = font;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.entries = entriesSupplier.get();
        // A list that shrank since the last scroll pulls the scroll row back into range.
        setScrollRow(scrollRow);

        gfx.m_280588_(x, y, x + width, y + height);

        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        int padding = CELL_PADDING;

        // Counts whole rows that fit after top and bottom padding: height 100 and cellSize 24 give
        // 92 / 24 = 3.
        int rowsVisible = (height - padding * 2) / cellSize;

        // Cleared each frame, so a pointer that left the grid, or an entry scrolled out of view,
        // stops counting as hovered.
        hovered = null;

        int startIndex = scrollRow * columns;
        int maxVisibleSlots = rowsVisible * columns;
        // Only the visible window is visited. For example, scrollRow 2 with 5 columns and 3 rows
        // covers indices 10 to 24, cut short by the list size.
        int endIndex = Math.min(entries.size(), startIndex + maxVisibleSlots);

        for (int i = startIndex; i < endIndex; i++) {
            int gridIndex = i - startIndex;
            int row = gridIndex / columns;
            int col = gridIndex % columns;

            if (row >= rowsVisible) break;

            // With cellSize 24, column 2 starts at x + 4 + 2 × 26 = x + 56.
            int cellX = x + padding + col * (cellSize + 2);
            int cellY = y + padding + row * (cellSize + 2);

            MarketEntryView entry = entries.get(i);
            int slotSize = cellSize - 4;
            // Hit testing uses the inner slot, half-open on the far edges, so the gaps between
            // slots hover nothing.
            boolean isHovered = mouseX >= cellX && mouseX < cellX + slotSize &&
                mouseY >= cellY && mouseY < cellY + slotSize;

            boolean isSelected = entry == selected;

            if (isHovered) {
                this.hovered = entry;
            }

            renderCell(gfx, entry, cellX, cellY, isHovered, isSelected);
        }

        gfx.m_280618_();
    }

    /**
     * Returns the entry found by the last render; the coordinates passed in are not consulted.
     */
    public MarketEntryView getHoveredEntry(int mouseX, int mouseY) {
        return hovered;
    }

    /**
     * Draws the hovered entry's name near the pointer and pulls it back inside screenWidth and
     * screenHeight when it would cross the right or bottom edge. For example, with screenWidth
     * 320, mouseX 300 and a 50-pixel label, 310 + 50 exceeds 320, so the label moves to 320 - 50 -
     * 4 = 266.
     */
    public void renderHoverLabel(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hovered != null && !hovered.isEmpty()) {
            ItemStack stack = hovered.getDisplayStack();
            Component displayName = stack.m_41786_();

            Font font = Minecraft.m_91087_().f_91062_;

            Minecraft mc = Minecraft.m_91087_();
            int screenWidth = mc.m_91268_().m_85445_();
            int screenHeight = mc.m_91268_().m_85446_();

            int tooltipX = mouseX + 10;
            int tooltipY = mouseY + 8;

            int tooltipWidth = font.m_92852_(displayName) + 8;
            int tooltipHeight = 18;

            if (tooltipX + tooltipWidth > screenWidth) {
                tooltipX = screenWidth - tooltipWidth - 4;
            }
            if (tooltipY + tooltipHeight > screenHeight) {
                tooltipY = screenHeight - tooltipHeight - 4;
            }

            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(0, 0, 500);

            // Depth testing is off only around the label draw and is switched back on right after
            // it.
            RenderSystem.disableDepthTest();
            gfx.m_280557_(font, displayName, tooltipX, tooltipY);
            RenderSystem.enableDepthTest();

            gfx.m_280168_().m_85849_();
        }
    }

    /**
     * Paints the slot background, then a 2-pixel border whose colour prefers selected over hovered
     * over default. Next come an outer ring for the selected slot and a hover tint, then the
     * rarity glow and finally the icon, so the item goes on top.
     */
    private void renderCell(GuiGraphics gfx, MarketEntryView entry,
                            int cellX, int cellY, boolean isHovered, boolean isSelected) {
        int slotSize = cellSize - 4;

        gfx.m_280509_(cellX, cellY, cellX + slotSize, cellY + slotSize, SLOT_BG);
        gfx.m_280509_(cellX, cellY, cellX + slotSize, cellY + 1, INNER_SHADOW);
        gfx.m_280509_(cellX, cellY + slotSize - 1, cellX + slotSize, cellY + slotSize, INNER_HIGHLIGHT);

        int borderColor;
        if (isSelected) {
            borderColor = SELECTED_BORDER;
        } else if (isHovered) {
            borderColor = SLOT_BORDER_HOVER;
        } else {
            borderColor = SLOT_BORDER_DEFAULT;
        }

        gfx.m_280509_(cellX, cellY, cellX + slotSize, cellY + 2, borderColor);
        gfx.m_280509_(cellX, cellY + slotSize - 2, cellX + slotSize, cellY + slotSize, borderColor);
        gfx.m_280509_(cellX, cellY, cellX + 2, cellY + slotSize, borderColor);
        gfx.m_280509_(cellX + slotSize - 2, cellY, cellX + slotSize, cellY + slotSize, borderColor);

        if (isSelected) {
            // The selection ring sits 2 pixels outside the slot, inside the gap between cells.
            gfx.m_280509_(cellX - 2, cellY - 2, cellX + slotSize + 2, cellY, SELECTED_GLOW);
            gfx.m_280509_(cellX - 2, cellY + slotSize, cellX + slotSize + 2, cellY + slotSize + 2, SELECTED_GLOW);
            gfx.m_280509_(cellX - 2, cellY, cellX, cellY + slotSize, SELECTED_GLOW);
            gfx.m_280509_(cellX + slotSize, cellY, cellX + slotSize + 2, cellY + slotSize, SELECTED_GLOW);
        }

        if (isHovered && !isSelected) {
            gfx.m_280509_(cellX + 2, cellY + 2, cellX + slotSize - 2, cellY + slotSize - 2, HOVER_OVERLAY);
        }

        if (!entry.isEmpty()) {
            Integer rarityColor = extractRarityColor(entry.getDisplayStack());
            if (rarityColor != null) {
                // The glow is stronger when the slot is hovered or selected: 0.25 against 0.10.
                float intensity = (isSelected || isHovered) ? 0.25f : 0.10f;
                int glowCenterX = cellX + slotSize / 2;
                int glowCenterY = cellY + slotSize / 2;
                // The glow base is 8 pixels smaller than the slot, so a 20-pixel slot gives 12.
                int glowSize = (slotSize - 8);
                renderRadialGlow(gfx, glowCenterX, glowCenterY, glowSize, rarityColor, intensity);
            }
        }

        if (!entry.isEmpty()) {
            int inset = 2;
            int desiredIconSize = slotSize - (inset * 2);
            // The slot minus a 2-pixel inset on each side, held between 14 and 20 and scaled from
            // the 16-unit item size. A 20-pixel slot gives 16 and scale 1.0; a 30-pixel slot gives
            // 26, which is clamped to 20 for a scale of 1.25.
            int iconSize = Math.max(14, Math.min(20, desiredIconSize));
            float scale = iconSize / 16.0f;

            int iconX = cellX + (slotSize - iconSize) / 2;
            int iconY = cellY + (slotSize - iconSize) / 2;

            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(iconX, iconY, 0);
            gfx.m_280168_().m_85841_(scale, scale, 1.0f);
            gfx.m_280480_(entry.getDisplayStack(), 0, 0);
            gfx.m_280168_().m_85849_();
        }
    }

    /**
     * Same lookup as the focus panel: the name style's colour wins, then the colour of the
     * ChatFormatting mapped from the stack's rarity.
     */
    private Integer extractRarityColor(ItemStack stack) {
        // Try to get color from item name style first
        TextColor nameColor = stack.m_41786_().m_7383_().m_131135_();
        if (nameColor != null) {
            return nameColor.m_131265_();
        }
        
        // Fallback to rarity-based color
        ChatFormatting rarityFormatting = switch (stack.m_41791_()) {
            case COMMON -> ChatFormatting.WHITE;
            case UNCOMMON -> ChatFormatting.YELLOW;
            case RARE -> ChatFormatting.AQUA;
            case EPIC -> ChatFormatting.LIGHT_PURPLE;
        };
        
        if (rarityFormatting == null || rarityFormatting.m_126665_() == null) {
            return null;
        }
        
        return rarityFormatting.m_126665_();
    }
    
    /**
     * Like the focus panel's glow, but with four layers growing by at most 40% instead of 50%. For
     * size 12 and intensity 0.25 the first layer is 16 pixels at alpha 63 and the last is 13
     * pixels at alpha 3.
     */
    private void renderRadialGlow(GuiGraphics gfx, int centerX, int centerY, int size, 
                                  int color, float intensity) {
        int rgb = color & 0xFFFFFF;
        
        int steps = 4;
        for (int i = steps; i > 0; i--) {
            float progress = (float) i / steps;
            int layerSize = (int) (size * (1.0f + progress * 0.4f));
            int alpha = (int) (intensity * progress * progress * 255);
            alpha = Math.min(255, Math.max(0, alpha));
            int layerColor = (alpha << 24) | rgb;
            
            int halfSize = layerSize / 2;
            gfx.m_280509_(centerX - halfSize, centerY - halfSize, 
                    centerX + halfSize, centerY + halfSize, layerColor);
        }
    }

    /**
     * Only button 0 selects. It walks the visible window with render's geometry and picks the
     * first non-empty entry whose slot contains the point, storing it and notifying onSelect. A
     * click on an empty entry or a gap returns false and keeps the old selection.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        int rowsVisible = (height - CELL_PADDING * 2) / cellSize;

        int startIndex = scrollRow * columns;
        // Same bound as render: the first index past the last visible row.
        int endIndex = Math.min(entries.size(), (scrollRow + rowsVisible) * columns);

        for (int i = startIndex; i < endIndex; i++) {
            int gridIndex = i - startIndex;
            int row = gridIndex / columns;
            int col = gridIndex % columns;

            int cellX = x + CELL_PADDING + col * (cellSize + 2);
            int cellY = y + CELL_PADDING + row * (cellSize + 2);
            int slotSize = cellSize - 4;

            if (mouseX >= cellX && mouseX < cellX + slotSize &&
                mouseY >= cellY && mouseY < cellY + slotSize) {
                MarketEntryView entry = entries.get(i);
                if (!entry.isEmpty()) {
                    selected = entry;
                    onSelect.accept(entry);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves by whole rows because the delta is truncated to int, so 1.0 scrolls up one row, while
     * 0.5 moves nothing but is still consumed. Returns false without change when every row fits.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int rowsVisible = (height - CELL_PADDING * 2) / cellSize;

        // Rounds up so a partial last row counts: 11 entries in 5 columns make 3 rows.
        int totalRows = (int) Math.ceil(entries.size() / (double) columns);
        int maxScroll = Math.max(0, totalRows - rowsVisible);
        if (maxScroll > 0) {
            scrollRow = Math.max(0, Math.min(maxScroll, scrollRow - (int) delta));
            return true;
        }
        return false;
    }

    /**
     * Stores a copy so later changes to the caller's list are not picked up.
     */
    public void setEntries(List<MarketEntryView> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public MarketEntryView getSelected() {
        return selected;
    }

    public void clearSelection() {
        selected = null;
    }

    /**
     * Clamps the requested row to the range 0..maxScroll; render calls this each frame so a
     * shrinking list never leaves the grid scrolled past its end. With 3 total rows and 3 visible,
     * maxScroll is 0 and any row becomes 0.
     */
    public void setScrollRow(int row) {
        int rowsVisible = (height - CELL_PADDING * 2) / cellSize;

        int totalRows = (int) Math.ceil(entries.size() / (double) columns);
        int maxScroll = Math.max(0, totalRows - rowsVisible);
        scrollRow = Math.max(0, Math.min(maxScroll, row));
    }

    public int getScrollRow() {
        return scrollRow;
    }

    public int getTotalRows() {
        return (int) Math.ceil(entries.size() / (double) columns);
    }

    public int getVisibleRows() {
        return (height - CELL_PADDING * 2) / cellSize;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
