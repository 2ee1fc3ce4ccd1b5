/*
 * A side panel for a market screen. It shows the selected entry, lets the user step a quantity
 * between 1 and a per-entry maximum, and lists a per-seller price breakdown when a buy is spread
 * over several sellers. A primary button runs a callback. The layout is computed three times:
 * drawn top-down in render, recomputed in mouseClicked for hit tests, and partly rebuilt in
 * mouseScrolled. All three must use the same row heights. Quantity, mode and breakdown scroll
 * offset are the shared mutable state, and every supplier is queried again on each call.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Holds no screen-widget base type; the owning screen must forward render, click and scroll events
 * to the public methods itself.
 */
public class TransactionPanelWidget {
    /**
     * mouseClicked logs every click at info level, including clicks outside the panel.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Absolute screen coordinates fixed at construction; every hit test compares raw mouse
     * positions against them.
     */
    private final int x, y, width, height;
    private final Font font;
    /**
     * Queried on each render and click, so a selection change in the screen shows up without
     * notifying the panel; null is treated like an empty entry.
     */
    private final Supplier<MarketEntryView> selectedSupplier;
    /**
     * Receives no arguments; whoever handles it must read getQuantity and its own mode to know
     * what to do.
     */
    private final Runnable onPrimaryAction;
    /**
     * Defaults let render run before the setters are called: zero credits, and an empty seller
     * list that makes the total fall back to unit price times quantity.
     */
    private Supplier<Long> creditsSupplier = () -> 0L;
    /**
     * List order is the order in which quantity is filled from sellers; the panel never sorts it.
     */
    private Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier = Collections::emptyList;
    
    /**
     * Kept at least 1 by setQuantity and the minus button, but the upper clamp happens only in
     * renderQuantityControls, so it can exceed the maximum until the next frame.
     */
    private int quantity = 1;
    /**
     * Drives the button label and whether the breakdown is drawn and counted in click layout;
     * defaults to BUY.
     */
    private Mode mode = Mode.BUY;
    
    // Scrollable price breakdown
    private int priceBreakdownScrollOffset = 0;
    private static final int BREAKDOWN_LINE_HEIGHT = 10;
    /**
     * With 10-pixel lines this caps the visible breakdown at six rows.
     */
    private static final int MAX_BREAKDOWN_HEIGHT = 60; // Pixels for scrollable area
    
    // Price breakdown for multi-seller purchases
    private static class PriceBreakdownEntry {
        final String sellerName;
        final int qty;
        final long pricePerUnit;
        
        PriceBreakdownEntry(String sellerName, int qty, long pricePerUnit) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.pricePerUnit = pricePerUnit;
        }
    }
    
    public enum Mode { BUY, SELL, UNLIST, VIEW }
    
    // Color scheme
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int BUTTON_BG = 0xFF3E4552;
    private static final int BUTTON_HOVER = 0xFF4A5662;
    private static final int BUTTON_DISABLED = 0xFF2A2A2A;
    private static final int PRIMARY_BUTTON = 0xFF4CAF50;
    private static final int PRIMARY_HOVER = 0xFF5FBF63;
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;
    private static final int TEXT_SECONDARY = 0xFFCFCFCF;
    private static final int TEXT_DISABLED = 0xFF666666;
    
    private static final int PADDING = 8;
    
    public TransactionPanelWidget(int x, int y, int width, int height, 
            Font font, Supplier<MarketEntryView> selectedSupplier, Runnable onPrimaryAction) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedSupplier = selectedSupplier;
        this.onPrimaryAction = onPrimaryAction;
    }
    
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Scissor clipping
        gfx.m_280588_(x, y, x + width, y + height);
        
        // Panel background
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT); // Top highlight
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP); // Inner shadow
        
        // Title
        gfx.m_280056_(font, "Transaction:", x + PADDING, y + PADDING, TEXT_PRIMARY, false);
        
        MarketEntryView selected = selectedSupplier.get();
        
        // Returning here skips buttons and total, and ends the clip region so it does not stay
        // active; mouseClicked ignores clicks in the same case.
        if (selected == null || selected.isEmpty()) {
            // No item selected
            gfx.m_280137_(font, "Select an item", 
                x + width/2, y + height/2, TEXT_SECONDARY);
            gfx.m_280618_();
            return;
        }
        
        // The offsets used from here (14, 14, 16, 12, 50) are repeated by hand in mouseClicked and
        // mouseScrolled, so changing one means changing all.
        int currentY = y + PADDING + 14;
        
        // Item name
        Component itemName = selected.getTitle();
        gfx.m_280614_(font, itemName, x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 14;
        
        // Price info
        if (selected.hasPrice()) {
            String priceText = "Price: " + selected.getPrice() + " credits";
            gfx.m_280056_(font, priceText, x + PADDING, currentY, TEXT_SECONDARY, false);
        } else {
            gfx.m_280056_(font, "Price: N/A", x + PADDING, currentY, TEXT_DISABLED, false);
        }
        currentY += 16;
        
        // Quantity label
        gfx.m_280056_(font, "Quantity:", x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 12;
        
        // Render quantity +/- buttons and value
        renderQuantityControls(gfx, mouseX, mouseY, currentY, selected);
        // The control block is 16 + 2 + 12 + 2 + 16 = 48 pixels tall, so 50 leaves a 2-pixel gap.
        currentY += 50; // Space for +/- and quantity display
        
        // Price breakdown for multi-seller purchases (BUY mode only)
        if (mode == Mode.BUY && selected.hasPrice()) {
            // Returns startY unchanged when fewer than two breakdown rows result, so no space is
            // reserved then.
            currentY = renderPriceBreakdown(gfx, currentY, selected);
        }
        
        // Credits display
        long credits = creditsSupplier.get();
        String creditsText = "Credits: " + credits + "💰";
        gfx.m_280056_(font, creditsText, x + PADDING, currentY, TEXT_SECONDARY, false);
        currentY += 16;
        
        // Stale data warning
        if (MarketDataFreshnessTracker.isStale()) {
            gfx.m_280056_(font, "⚠ Prices may have changed", x + PADDING, currentY, 
                0xFFFFAA00, false);
            currentY += 12;
        }
        
        // Primary button
        renderPrimaryButton(gfx, mouseX, mouseY, currentY);
        // Button height 26 plus a 4-pixel gap before the total line.
        currentY += 30;
        
        // Total price display
        if (selected.hasPrice()) {
            // The total comes from the seller rows when present, so it can differ from the unit
            // price shown above times quantity.
            long totalPrice = calculateAccurateTotalPrice(selected);
            String totalText = "Total: " + totalPrice + " credits";
            gfx.m_280056_(font, totalText, x + PADDING, currentY, PRIMARY_BUTTON, false);
        }
        
        gfx.m_280618_(); // Clear scissor
    }
    
    private void renderQuantityControls(GuiGraphics gfx, int mouseX, int mouseY, 
            int startY, MarketEntryView selected) {
        int buttonW = width - 2 * PADDING;
        int buttonH = 16;
        int spacing = 2;
        
        int currentY = startY;
        
        // + button
        int maxQty = getMaxQuantity(selected);
        // Render mutates state here, which is how quantity follows a selection whose stock is
        // lower than the current value.
        if (quantity > maxQty) quantity = maxQty; // Clamp
        
        renderButton(gfx, "+", x + PADDING, currentY, buttonW, buttonH, mouseX, mouseY,
            quantity < maxQty);
        currentY += buttonH + spacing;
        
        // Quantity value
        String qtyText = quantity + " / " + maxQty;
        // With unknown availability this reads, for example, "3 / 64".
        gfx.m_280137_(font, qtyText, x + width/2, currentY + 2, TEXT_PRIMARY);
        currentY += 12 + spacing;
        
        // - button
        renderButton(gfx, "-", x + PADDING, currentY, buttonW, buttonH, mouseX, mouseY,
            quantity > 1);
    }
    
    private void renderButton(GuiGraphics gfx, String label, int bx, int by, 
            int bw, int bh, int mouseX, int mouseY, boolean enabled) {
        // Disabled buttons never show a hover colour, even under the cursor.
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + bw && 
                          mouseY >= by && mouseY < by + bh;
        
        int bgColor = enabled ? (isHovered ? BUTTON_HOVER : BUTTON_BG) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;
        
        gfx.m_280509_(bx, by, bx + bw, by + bh, bgColor);
        
        // Centres the label: a 100-pixel button with an 8-pixel label starts the text 46 pixels
        // in.
        int textWidth = font.m_92895_(label);
        gfx.m_280056_(font, label, bx + (bw - textWidth) / 2, by + 4, textColor, false);
    }
    
    private void renderPrimaryButton(GuiGraphics gfx, int mouseX, int mouseY, int startY) {
        int buttonW = width - 2 * PADDING;
        int buttonH = 26;
        int bx = x + PADDING;
        int by = startY;
        
        MarketEntryView selected = selectedSupplier.get();
        // render only calls this after its empty check, so the disabled colours are not reached
        // from there.
        boolean enabled = selected != null && !selected.isEmpty();
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + buttonW && 
                          mouseY >= by && mouseY < by + buttonH;
        
        int bgColor = enabled ? (isHovered ? PRIMARY_HOVER : PRIMARY_BUTTON) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;
        
        gfx.m_280509_(bx, by, bx + buttonW, by + buttonH, bgColor);
        
        String label = getPrimaryButtonLabel();
        gfx.m_280137_(font, label, bx + buttonW / 2, by + 7, textColor);
    }
    
    private String getPrimaryButtonLabel() {
        // The switch covers every Mode with no default, so adding a mode requires a new case here.
        return switch (mode) {
            case BUY -> "Buy";
            case SELL -> "List Item";
            case UNLIST -> "Unlist";
            case VIEW -> "View";
        };
    }
    
    private int getMaxQuantity(MarketEntryView selected) {
        if (selected == null || selected.isEmpty()) return 1;
        
        // Use available quantity as max, or a default limit
        int available = selected.getAvailableQty();
        // Zero or negative availability falls back to 64; availability 10 gives a maximum of 10.
        return available > 0 ? available : 64; // Default when availability is unknown
    }
    
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.info("[TransactionPanel Debug] Click ({}, {}) button {}, widget bounds ({}, {}) to ({}, {})", 
                mouseX, mouseY, button, x, y, x + width, y + height);
        
        if (button != 0) return false; // Only left click
        
        MarketEntryView selected = selectedSupplier.get();
        if (selected == null || selected.isEmpty()) {
            LOGGER.info("[TransactionPanel Debug] No selected item, ignoring click");
            return false;
        }
        
        // Rebuilds render's layout offsets without drawing, so clicks land on the same rectangles
        // that were painted.
        int currentY = y + PADDING + 14; // Skip title and spacing
        int maxQty = getMaxQuantity(selected);
        
        currentY += 14; // Item name
        currentY += 16; // Price
        currentY += 12; // Quantity label
        
        // Check +/- button clicks (matching rendering layout)
        int qtyControlsStartY = currentY;
        int buttonW = width - 2 * PADDING;
        int buttonH = 16;
        int spacing = 2;
        
        // + button (matches rendering order)
        int plusX = x + PADDING;
        int plusY = qtyControlsStartY;
        // The click is consumed even when quantity is already at the maximum, so it never falls
        // through to controls below.
        if (isButtonClicked(mouseX, mouseY, plusX, plusY, buttonW, buttonH)) {
            if (quantity < maxQty) {
                quantity = Math.min(maxQty, quantity + 1);
                LOGGER.info("[TransactionPanel] + clicked - qty now {}", quantity);
                return true;
            }
            return true; // Click consumed but no change (disabled state)
        }
        
        // - button  
        int minusY = qtyControlsStartY + buttonH + spacing + 12 + spacing; // Below the + button and the quantity value
        int minusX = x + PADDING;
        if (isButtonClicked(mouseX, mouseY, minusX, minusY, buttonW, buttonH)) {
            if (quantity > 1) {
                quantity = Math.max(1, quantity - 1);
                LOGGER.info("[TransactionPanel] - clicked - qty now {}", quantity);
                return true;
            }
            return true; // Click consumed but no change (disabled state)
        }
        
        // Move to price breakdown area
        currentY += 50; // Quantity buttons and value
        
        // Price breakdown (BUY mode only)
        if (mode == Mode.BUY && selected.hasPrice()) {
            List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
            // Mirrors renderPriceBreakdown: walks sellers in list order and adds breakdown height
            // only when more than one seller contributes units.
            if (sellers != null && sellers.size() > 1) {
                // Count seller lines needed
                int breakdownSellers = 0;
                int remaining = quantity;
                for (AggregatedListing.ListingRow seller : sellers) {
                    if (remaining <= 0) break;
                    int qtyFromThisSeller = Math.min(remaining, seller.getQty());
                    if (qtyFromThisSeller > 0) breakdownSellers++;
                    remaining -= qtyFromThisSeller;
                }
                if (breakdownSellers > 1) {
                    currentY += 12; // "Price breakdown:" label
                    // Capped at MAX_BREAKDOWN_HEIGHT, matching the scroll container render uses.
                    currentY += Math.min(breakdownSellers * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT); // Seller rows
                    currentY += 4; // Spacing after breakdown
                }
            }
        }
        
        currentY += 16; // Credits display
        
        // Account for stale data warning if present
        if (MarketDataFreshnessTracker.isStale()) {
            currentY += 12;
        }
        
        // Check primary button click  
        int primaryY = currentY;
        int primaryX = x + PADDING;
        int primaryW = width - 2 * PADDING;
        int primaryH = 26;
        // Tested after the breakdown, credits and stale-warning offsets, so any mismatch with
        // render shifts the hit area away from the drawn button.
        if (isButtonClicked(mouseX, mouseY, primaryX, primaryY, primaryW, primaryH)) {
            LOGGER.info("[TransactionPanel] Buy clicked qty={} price={}", quantity, 
                selected.hasPrice() ? selected.getPrice() : 0L);
            onPrimaryAction.run();
            return true;
        }
        
        return false;
    }
    
    /**
     * Ranges are half-open: a click on the right or bottom edge pixel falls outside.
     */
    private boolean isButtonClicked(double mouseX, double mouseY, int bx, int by, int bw, int bh) {
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }
    
    public int getQuantity() {
        return quantity;
    }
    
    public void setQuantity(int q) {
        // Only the lower bound is enforced; a value above the maximum is clamped on the next
        // render.
        this.quantity = Math.max(1, q);
    }
    
    /**
     * Leaves mode and breakdown scroll offset untouched.
     */
    public void reset() {
        this.quantity = 1;
    }
    
    public void setMode(Mode mode) {
        this.mode = mode;
    }
    
    public void setCreditsSupplier(Supplier<Long> creditsSupplier) {
        this.creditsSupplier = creditsSupplier;
    }
    
    public void setSellerListingsSupplier(Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier) {
        this.sellerListingsSupplier = sellerListingsSupplier;
    }
    
    private long calculateAccurateTotalPrice(MarketEntryView selected) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        // Without seller rows, unit price 5 and quantity 3 give 15.
        if (sellers == null || sellers.isEmpty()) {
            // Fallback to simple calculation if no seller data
            return selected.getPrice() * quantity;
        }
        
        long totalCost = 0;
        int remaining = quantity;
        
        // Take quantity from sellers in list order
        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;
            
            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            totalCost += qtyFromThisSeller * seller.getUnitPrice();
            remaining -= qtyFromThisSeller;
        }
        
        return totalCost;
    }
    
    private int renderPriceBreakdown(GuiGraphics gfx, int startY, MarketEntryView selected) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        if (sellers == null || sellers.isEmpty()) {
            return startY; // No breakdown to show
        }
        
        // Calculate which sellers will be used for the requested quantity
        List<PriceBreakdownEntry> breakdown = new ArrayList<>();
        int remaining = quantity;
        
        // Same walk as calculateAccurateTotalPrice, so the listed rows add up to the displayed
        // total.
        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;
            
            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            breakdown.add(new PriceBreakdownEntry(
                seller.getSellerName(), 
                qtyFromThisSeller, 
                seller.getUnitPrice()
            ));
            
            remaining -= qtyFromThisSeller;
        }
        
        // Only show breakdown if multiple sellers are involved
        if (breakdown.size() <= 1) {
            return startY;
        }
        
        int currentY = startY;
        gfx.m_280056_(font, "Price breakdown:", x + PADDING, currentY, 0xFFAAAAFF, false);
        currentY += 12;
        
        // Create scrollable area for price breakdown
        int containerY = currentY;
        int containerHeight = Math.min(breakdown.size() * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
        // Eight entries give a 60-pixel container, six visible lines and a maximum scroll offset
        // of 2.
        int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;
        
        // Clamp scroll offset
        int maxScrollOffset = Math.max(0, breakdown.size() - maxVisibleLines);
        priceBreakdownScrollOffset = Math.max(0, Math.min(maxScrollOffset, priceBreakdownScrollOffset));
        
        // Set up scissor region for clipping
        gfx.m_280588_(x + PADDING, containerY, x + width - PADDING, containerY + containerHeight);
        
        // Show visible seller breakdown lines
        int lineColor = 0xFFCCCCCC;
        for (int i = 0; i < breakdown.size(); i++) {
            // Rows above the offset are skipped, and visible rows are placed relative to the
            // offset so the first visible row sits at containerY.
            if (i < priceBreakdownScrollOffset) continue;
            if (i >= priceBreakdownScrollOffset + maxVisibleLines) break;
            
            PriceBreakdownEntry entry = breakdown.get(i);
            int lineY = containerY + (i - priceBreakdownScrollOffset) * BREAKDOWN_LINE_HEIGHT;
            String line = String.format("• %d @ %d cr (%s)", 
                entry.qty, entry.pricePerUnit, truncateName(entry.sellerName));
            gfx.m_280056_(font, line, x + PADDING + 4, lineY, lineColor, false);
        }
        
        // Clear scissor
        gfx.m_280618_();
        
        // Show scroll indicator if needed
        if (breakdown.size() > maxVisibleLines) {
            renderScrollIndicator(gfx, x + width - PADDING - 4, containerY, containerHeight, 
                breakdown.size(), maxVisibleLines);
        }
        
        // The trailing 4 pixels match the spacing mouseClicked adds after the breakdown.
        currentY += containerHeight + 4; // Small spacing after breakdown
        return currentY;
    }
    
    private String truncateName(String name) {
        // Truncate long seller names for compact display
        int maxWidth = width - 2 * PADDING - 60; // Reserve space for quantity and price
        if (font.m_92895_(name) <= maxWidth) return name;
        
        String truncated = name;
        // Drops one character at a time until name plus ellipsis fits or the name is empty, which
        // is linear in name length per call.
        while (font.m_92895_(truncated + "...") > maxWidth && truncated.length() > 0) {
            truncated = truncated.substring(0, truncated.length() - 1);
        }
        return truncated + "...";
    }
    
    private void renderScrollIndicator(GuiGraphics gfx, int x, int y, int containerHeight, 
            int totalItems, int visibleItems) {
        // Simple scroll indicator - just a thin bar on the right
        int indicatorWidth = 2;
        int indicatorHeight = containerHeight;
        
        // Background track
        gfx.m_280509_(x, y, x + indicatorWidth, y + indicatorHeight, 0x40FFFFFF);
        
        // Thumb position and size
        float scrollRatio = (float) priceBreakdownScrollOffset / Math.max(1, totalItems - visibleItems);
        // Thumb size is proportional to the visible share: 6 of 8 rows in 60 pixels gives 45, with
        // a 4-pixel minimum; the ratio offset / (8 − 6) moves it over the remaining 15 pixels.
        int thumbHeight = Math.max(4, (visibleItems * indicatorHeight) / totalItems);
        int thumbY = y + (int) (scrollRatio * (indicatorHeight - thumbHeight));
        
        // Draw thumb
        gfx.m_280509_(x, thumbY, x + indicatorWidth, thumbY + thumbHeight, 0x80FFFFFF);
    }
    
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Handle scroll wheel for price breakdown area
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        // Uses the raw seller count rather than the contributing-seller count used by render.
        if (sellers == null || sellers.size() <= 1) return false;
        
        // Check if mouse is over the price breakdown area
        // The rows start where render puts them: below the +/- block (50) and the label (12).
        int breakdownStartY = y + PADDING + 14 + 14 + 16 + 12 + 50 + 12;
        // Height comes from the full seller list, so it can differ from the container render draws
        // when quantity uses fewer sellers.
        int containerHeight = Math.min(sellers.size() * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
        
        if (mouseX >= x + PADDING && mouseX < x + width - PADDING && 
            mouseY >= breakdownStartY && mouseY < breakdownStartY + containerHeight) {
            
            int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;
            int maxScrollOffset = Math.max(0, sellers.size() - maxVisibleLines);
            
            if (maxScrollOffset > 0) {
                priceBreakdownScrollOffset = Math.max(0, Math.min(maxScrollOffset, 
                    priceBreakdownScrollOffset - (int) delta));
                return true;
            }
        }
        
        return false;
    }
}
