/*
 * Draws a detail panel for whatever market entry the supplier returns at render time, or a centred
 * placeholder when there is none or its stack is empty. render paints the panel and hands a chosen
 * entry to renderItemFocus. That method stacks the icon, name, modifier lines, quantity, a
 * divider, the stats and then a scrollable description, each section advancing a running y
 * coordinate. scrollOffset is the only mutable state: mouseScrolled and reset change it, and
 * renderDescription clamps it against the measured content after drawing, so a scroll past the end
 * is corrected one frame later.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.marketplace.gui.ItemDisplayUtil;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class ItemFocusWidget {
    
    private final int x, y, width, height;
    private final Font font;
    /**
     * Queried on every render rather than cached, so the panel follows the current selection; the
     * result may be null.
     */
    private final Supplier<MarketEntryView> selectedItemSupplier;
    
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFAAAAAA;
    private static final int DIVIDER = 0xFF555555;
    
    private static final int FOCUS_PAD = 12;
    private static final int ICON_RENDER_SIZE = 48;
    private static final int ICON_SIZE = 48;
    private static final int TOP_SECTION_HEIGHT = 80;
    
    private static final int PADDING = 12;
    private static final int NAME_SPACING = 10;
    private static final int AVAILABILITY_SPACING = 6;
    private static final int DIVIDER_SPACING = 8;
    private static final int STATS_LINE_SPACING = 10;
    
    /**
     * Pixels the description content is shifted upward, kept at or above 0 by mouseScrolled and at
     * or below the content overflow by renderDescription.
     */
    private int scrollOffset = 0;
    
    public ItemFocusWidget(int x, int y, int width, int height, Font font,
                          Supplier<MarketEntryView> selectedItemSupplier) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedItemSupplier = selectedItemSupplier;
    }
    
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        MarketEntryView selected = selectedItemSupplier.get();
        
        gfx.m_280588_(x, y, x + width, y + height);
        
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);
        
        // A null supplier result and an entry whose stack is empty both fall back to the
        // placeholder text.
        if (selected == null || selected.isEmpty()) {
            String emptyText = "Select an item";
            int textWidth = font.m_92895_(emptyText);
            // Centred horizontally from the measured text width, and shifted 4 pixels up from the
            // vertical middle.
            gfx.m_280056_(font, emptyText, x + (width - textWidth) / 2, 
                y + height / 2 - 4, TEXT_SECONDARY, false);
        } else {
            renderItemFocus(gfx, selected);
        }
        
        gfx.m_280618_();
    }
    
    /**
     * Lays the sections out top to bottom starting at y + 20. A trace with no modifier lines puts
     * the icon at y+20, the name at y+78, the quantity at y+98, the divider at y+120 and the stats
     * from y+128. The description then gets whatever height remains above the bottom padding.
     */
    private void renderItemFocus(GuiGraphics gfx, MarketEntryView entry) {
        int currentY = y + FOCUS_PAD + 8;
        
        ItemStack stack = entry.getDisplayStack();
        
        int iconX = x + (width - ICON_RENDER_SIZE) / 2;
        int iconY = currentY;
        
        // The glow is drawn only when a colour could be found, and it is drawn before the item so
        // the item lands on top of it.
        Integer rarityColor = extractRarityColor(stack);
        if (rarityColor != null) {
            int glowCenterX = iconX + ICON_RENDER_SIZE / 2;
            int glowCenterY = iconY + ICON_RENDER_SIZE / 2;
            
            renderRadialGlow(gfx, glowCenterX, glowCenterY, ICON_RENDER_SIZE, rarityColor, 0.35f);
        }
        
        // The calls around the item draw bracket a scale of 3 at the icon's corner; with the
        // 16-unit item size the grid widget also assumes, 3 × 16 gives the 48 of ICON_RENDER_SIZE.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(iconX, iconY, 0);
        gfx.m_280168_().m_85841_(3.0f, 3.0f, 1.0f);
        gfx.m_280480_(stack, 0, 0);
        gfx.m_280168_().m_85849_();
        
        currentY += ICON_RENDER_SIZE + 10;
        
        Component displayName = ItemDisplayUtil.getDisplayName(stack);
        gfx.m_280614_(font, displayName, x + FOCUS_PAD, currentY, TEXT_PRIMARY, false);
        // The name takes 20 pixels: NAME_SPACING plus a further 10.
        currentY += NAME_SPACING + 10;
        
        List<Component> modifierLines = ItemDisplayUtil.buildModifierLines(stack, 3);
        for (Component line : modifierLines) {
            gfx.m_280614_(font, line, x + FOCUS_PAD, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // The 4-pixel gap before the quantity is added only when at least one modifier line was
        // drawn.
        if (!modifierLines.isEmpty()) {
            currentY += 4;
        }
        
        String qtyText = entry.getAvailableQty() + " available";
        gfx.m_280056_(font, qtyText, x + FOCUS_PAD, currentY, TEXT_SECONDARY, false);
        // Advances 22 pixels: AVAILABILITY_SPACING plus 16.
        currentY += AVAILABILITY_SPACING + 16;
        
        gfx.m_280509_(x + FOCUS_PAD, currentY, x + width - FOCUS_PAD, 
            currentY + 1, DIVIDER);
        currentY += DIVIDER_SPACING;
        
        // The returned y, just below the stats block, becomes the top of the description area.
        currentY = renderEnhancedItemStats(gfx, stack, x + FOCUS_PAD, currentY);
        
        int descAreaY = currentY;
        // This can be zero or negative when the sections above already reach the bottom. For
        // example, with height 250 and stats ending at y+158 it is 250 - 158 - 12 = 80.
        int descAreaHeight = (y + height) - currentY - FOCUS_PAD;
        
        renderDescription(gfx, entry, x + FOCUS_PAD, descAreaY, width - FOCUS_PAD * 2, descAreaHeight);
    }
    
    /**
     * Writes one line for each stat that the extracted stats mark as present, in a fixed order. It
     * returns the next free y plus one more STATS_LINE_SPACING, so even an item with no stats
     * pushes the description down by 10 pixels.
     */
    private int renderEnhancedItemStats(GuiGraphics gfx, ItemStack stack, int startX, int startY) {
        int currentY = startY;
        
        ItemDisplayUtil.ItemStats stats = ItemDisplayUtil.extractStats(stack);
        
        if (stats.hasDamage) {
            gfx.m_280056_(font, "Attack Damage: " + String.format("%.1f", stats.damage), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasAttackSpeed) {
            gfx.m_280056_(font, "Attack Speed: " + String.format("%.1f", stats.attackSpeed), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasArmor) {
            gfx.m_280056_(font, "Armor: " + stats.armor, 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Toughness also needs a positive value, so a present but zero toughness prints nothing.
        if (stats.hasToughness && stats.toughness > 0) {
            gfx.m_280056_(font, "Toughness: " + String.format("%.1f", stats.toughness), 
                startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasDurability) {
            // The float cast stops the division from truncating to 0. The ratio picks the colour:
            // 30/100 gives 0.3, which is below 0.5 but not below 0.25, so the second warning
            // colour is used; 20/100 picks the first.
            float durabilityPercent = (float) stats.durability / stats.maxDurability;
            int color = TEXT_PRIMARY;
            
            if (durabilityPercent < 0.25f) {
                color = 0xFFFF5555;
            } else if (durabilityPercent < 0.5f) {
                color = 0xFFFFAA00;
            }
            
            gfx.m_280056_(font, "Durability: " + stats.durability + "/" + stats.maxDurability, 
                startX, currentY, color, false);
            currentY += STATS_LINE_SPACING;
        }
        
        return currentY + STATS_LINE_SPACING;
    }
    
    /**
     * Draws the price, an enchantment count, durability and max stack starting scrollOffset pixels
     * above descY. It then uses the height those lines took to clamp scrollOffset for the next
     * frame. For example, three 12-pixel lines make 36 pixels of content, so a 20-pixel area caps
     * the offset at 16.
     */
    private void renderDescription(GuiGraphics gfx, MarketEntryView entry, int descX, 
                                   int descY, int descWidth, int descHeight) {
        gfx.m_280588_(descX, descY, descX + descWidth, descY + descHeight);
        
        int currentY = descY - scrollOffset;
        
        ItemStack stack = entry.getDisplayStack();
        
        String priceText = "Price: " + entry.getPrice() + " credits";
        gfx.m_280056_(font, priceText, descX, currentY, TEXT_PRIMARY, false);
        currentY += STATS_LINE_SPACING + 2;
        
        // Only the number of enchantments is shown, not their names or levels.
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (!enchantments.isEmpty()) {
            gfx.m_280056_(font, "Enchantments:", descX, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING;
            
            String enchText = "  " + enchantments.size() + " enchantment(s)";
            gfx.m_280056_(font, enchText, descX, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING + 2;
        }
        
        if (stack.m_41763_()) {
            int durability = stack.m_41776_() - stack.m_41773_();
            int maxDurability = stack.m_41776_();
            String durText = "Durability: " + durability + " / " + maxDurability;
            gfx.m_280056_(font, durText, descX, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING + 2;
        }
        
        // A stack whose m_41741_ value is 1 gets no line.
        if (stack.m_41741_() > 1) {
            String stackText = "Max Stack: " + stack.m_41741_();
            gfx.m_280056_(font, stackText, descX, currentY, TEXT_SECONDARY, false);
            currentY += STATS_LINE_SPACING + 2;
        }
        // The offset stops where the last line reaches the bottom of the area.
        scrollOffset = Math.max(0, Math.min(scrollOffset, currentY + scrollOffset - descY - descHeight));
        
        gfx.m_280618_();
    }
    
    /**
     * Consumes the event whenever the pointer is anywhere over the panel, edges included, even
     * though only the description moves.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            // Each scroll unit moves 10 pixels, and a positive delta scrolls toward the top. For
            // example, offset 25 with delta 1.0 becomes 15. The offset is clamped at 0 here and at the
            // content's end by renderDescription.
            scrollOffset = Math.max(0, scrollOffset - (int) (delta * 10));
            return true;
        }
        return false;
    }
    
    /**
     * Returns the description to its top; otherwise scrollOffset is kept when the supplied entry
     * changes.
     */
    public void reset() {
        scrollOffset = 0;
    }
    
    /**
     * Prefers the colour in the display name's style. Only when that is null does it map the
     * stack's rarity to a ChatFormatting and return that formatting's m_126665_ value, or null if
     * that value is null.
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
     * Stacks five squares centred on the point, drawn from largest to smallest, so overlapping
     * layers build up toward the centre. Each layer is size × (1 + 0.5·progress) pixels wide, with
     * alpha intensity·progress²·255 clamped to 0–255. For size 48 and intensity 0.35 the first
     * layer is 72 pixels at alpha 89 and the last is 52 pixels at alpha 3.
     */
    private void renderRadialGlow(GuiGraphics gfx, int centerX, int centerY, int size, 
                                  int color, float intensity) {
        // Only the RGB bits of the input are kept; each layer's alpha comes from the computed
        // value.
        int rgb = color & 0xFFFFFF;
        
        int steps = 5;
        for (int i = steps; i > 0; i--) {
            float progress = (float) i / steps;
            int layerSize = (int) (size * (1.0f + progress * 0.5f));
            int alpha = (int) (intensity * progress * progress * 255);
            alpha = Math.min(255, Math.max(0, alpha));
            int layerColor = (alpha << 24) | rgb;
            
            int halfSize = layerSize / 2;
            gfx.m_280509_(centerX - halfSize, centerY - halfSize, 
                    centerX + halfSize, centerY + halfSize, layerColor);
        }
    }
}
