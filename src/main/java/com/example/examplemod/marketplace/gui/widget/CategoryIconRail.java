package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Icon-based category filter.
 *
 * 7 categories:
 * - All (Default)
 * - Combat (Weapons, armor, shields, swords, axes, bows)
 * - Tools (Digger items, wrenches, mining tools)
 * - Materials (Ingots, gems, ores, nuggets, dusts)
 * - Magic (Enchanted items, potions, books, etc)
 * - Tech (Machines, power, redstone-related)
 * - Misc (Everything else)
 *
 * Renders as a vertical icon bar.
 * - Icon cells are 28×28 px
 * - Active icon is marked with an accent bar on the left
 * - Hovered icon shows tooltip with category name
 * - Category applies immediately on click
 *
 * Does NOT do filtering itself - just manages selected category state.
 */
public class CategoryIconRail {

    /**
     * Declaration order sets the top-to-bottom order on the rail and the order in which clicks are
     * hit-tested.
     */
    public enum Category {
        ALL("All", Items.f_42009_),
        COMBAT("Combat", Items.f_42388_),
        TOOLS("Tools", Items.f_42390_),
        MATERIALS("Materials", Items.f_42416_),
        MAGIC("Magic", Items.f_42690_),
        TECH("Tech", Items.f_42451_),
        MISC("Misc", Items.f_42449_);

        public final String label;
        public final ItemStack icon;

        Category(String label, ItemLike item) {
            this.label = label;
            // One stack is created per constant and shared by every rail, so it must not be
            // modified.
            this.icon = new ItemStack(item);
        }
    }

    private final int x, y, width, height;
    private final Font font;
    private final Consumer<Category> onCategorySelected;

    private Category activeCategory = Category.ALL;
    private Category hoveredCategory = null;

    private static final int ICON_SIZE = 28;
    private static final int ICON_SPACING = 8;
    private static final int PADDING = 6;

    // Styling
    private static final int ACCENT_BAR_WIDTH = 3;
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int HOVER_GLOW = 0x30FFFFFF;
    private static final int ACCENT_BAR = 0xFFFFD700;

    /**
     * Creates a new Category Icon Rail.
     *
     * @param x Left edge X coordinate
     * @param y Top edge Y coordinate
     * @param width Total width available
     * @param height Total height available
     * @param font Font for text rendering
     * @param onCategorySelected Callback when category is clicked
     */
    public CategoryIconRail(int x, int y, int width, int height,
                           Font font, Consumer<Category> onCategorySelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onCategorySelected = onCategorySelected;
    }

    /**
     * Renders the category icon rail.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        // Enable scissor clipping
        gfx.m_280588_(x, y, x + width, y + height);

        // Panel background
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);

        // Top highlight
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);

        // Shadow
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        // Reset hovered
        hoveredCategory = null;

        // Render each category icon
        int currentY = y + PADDING;
        // Icons are spaced 36 px apart (28 + 8). The first top is at y + 6 and the last (seventh)
        // at y + 222, ending at y + 250, so shorter rails cut off the lower icons.
        for (Category category : Category.values()) {
            renderCategoryIcon(gfx, category, currentY, mouseX, mouseY);
            currentY += ICON_SIZE + ICON_SPACING;
        }

        // Closes the clipping opened at the top of render; the two calls must stay paired.
        gfx.m_280618_();
    }

    /**
     * Renders a single category icon.
     */
    private void renderCategoryIcon(GuiGraphics gfx, Category category,
                                   int iconY, int mouseX, int mouseY) {
        // Center horizontally
        int iconX = this.x + (this.width - ICON_SIZE) / 2;

        // Half-open bounds, so a pixel on the edge between two cells belongs to only one of them.
        boolean isHovered = mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                           mouseY >= iconY && mouseY < iconY + ICON_SIZE;
        boolean isActive = (category == activeCategory);

        if (isHovered) {
            // Only set during render, so renderTooltip must run after render in the same frame to
            // see the current hover.
            hoveredCategory = category;
        }

        // Glow effect on hover
        if (isHovered) {
            gfx.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, HOVER_GLOW);
        }

        // Active state: left accent bar
        if (isActive) {
            // The bar hugs the rail's left edge (x + 2), not the icon cell.
            gfx.m_280509_(x + 2, iconY, x + 2 + ACCENT_BAR_WIDTH, iconY + ICON_SIZE, ACCENT_BAR);
        }

        // Render icon (no text)
        int itemX = iconX + (ICON_SIZE - 16) / 2;
        int itemY = iconY + (ICON_SIZE - 16) / 2;
        gfx.m_280480_(category.icon, itemX, itemY);
    }

    /**
     * Render tooltip for hovered category next to the cursor.
     */
    public void renderTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (hoveredCategory != null) {
            int tooltipX = mouseX + 10;
            int tooltipY = mouseY + 8;

            // Clamp to screen
            var minecraft = Minecraft.m_91087_();
            int screenWidth = minecraft.m_91268_().m_85445_();
            int screenHeight = minecraft.m_91268_().m_85446_();

            Component label = Component.m_237113_(hoveredCategory.label);
            int tooltipWidth = font.m_92852_(label) + 8;
            int tooltipHeight = 18;

            if (tooltipX + tooltipWidth > screenWidth) {
                // Moves the tooltip left of the screen edge with a 4 px margin. Example: screen
                // 320, width 50, mouse 300 gives 310 + 50 > 320, so x becomes 266.
                tooltipX = screenWidth - tooltipWidth - 4;
            }
            if (tooltipY + tooltipHeight > screenHeight) {
                tooltipY = screenHeight - tooltipHeight - 4;
            }

            // Draw tooltip
            gfx.m_280168_().m_85836_();
            // Pushed to z 500 with depth testing off so the label draws over item icons. The pop
            // below must pair with the push above.
            gfx.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
            RenderSystem.disableDepthTest();

            gfx.m_280557_(font, label, tooltipX, tooltipY);

            RenderSystem.enableDepthTest();
            gfx.m_280168_().m_85849_();
        }
    }

    /**
     * Handles mouse click on icons.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false; // Only left click

        // Check which category was clicked
        int currentY = y + PADDING;
        for (Category category : Category.values()) {
            // Repeats the layout math from render; the spacing, padding and centering must stay
            // identical or clicks will miss the drawn icons.
            int iconX = this.x + (this.width - ICON_SIZE) / 2;

            if (mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                mouseY >= currentY && mouseY < currentY + ICON_SIZE) {
                activeCategory = category;
                // Fires on every hit, even when the category is already active.
                onCategorySelected.accept(category);
                return true;
            }

            currentY += ICON_SIZE + ICON_SPACING;
        }

        return false;
    }

    /**
     * Get currently active category.
     */
    public Category getActiveCategory() {
        return activeCategory;
    }

    /**
     * Set active category programmatically.
     */
    public void setActiveCategory(Category category) {
        // Does not call onCategorySelected.
        this.activeCategory = category;
    }
}
