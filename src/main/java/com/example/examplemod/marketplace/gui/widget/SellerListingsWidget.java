/*
 * Draws a table of seller rows (name, quantity, unit price) inside a fixed rectangle and keeps one
 * row selected. setListings replaces the list, resets scrolling and selects the first row;
 * mouseClicked turns a click's vertical position into a list index offset by scrollOffset;
 * mouseScrolled moves scrollOffset within bounds; render draws only the rows that fit, starting at
 * scrollOffset. render and mouseClicked each compute the same geometry, with rows starting 12
 * pixels below the padded header and each row 20 pixels tall, so both must change together.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Reusable widget for displaying seller listings.
 * Shows seller names, quantities and prices, and allows selection.
 */
public class SellerListingsWidget {
    
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    /**
     * May be null; every call site checks before invoking it.
     */
    private final Consumer<AggregatedListing.ListingRow> onRowSelected;
    
    private List<AggregatedListing.ListingRow> listings;
    /**
     * render finds this row by reference comparison, so a different but equal row object would not
     * be highlighted.
     */
    private AggregatedListing.ListingRow selectedRow;
    /**
     * Index of the first drawn row; only mouseScrolled changes it, and setListings resets it to
     * zero.
     */
    private int scrollOffset = 0;
    
    private static final int ROW_HEIGHT = 20;
    private static final int PADDING = 8;
    private static final int BACKGROUND_COLOR = 0xFF3A3F47;
    private static final int SELECTED_COLOR = 0xFF4A5568;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int PRICE_COLOR = 0xFFFFD700; // Gold color for price
    
    public SellerListingsWidget(int x, int y, int width, int height, Font font,
                               Consumer<AggregatedListing.ListingRow> onRowSelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onRowSelected = onRowSelected;
    }
    
    /**
     * Set the listings to display
     */
    public void setListings(List<AggregatedListing.ListingRow> listings) {
        this.listings = listings;
        // A null or empty list leaves no selection and skips the callback.
        this.selectedRow = (listings != null && !listings.isEmpty()) ? listings.get(0) : null;
        this.scrollOffset = 0;
        
        // Auto-select first row and notify the callback
        if (this.selectedRow != null && onRowSelected != null) {
            onRowSelected.accept(this.selectedRow);
        }
    }
    
    /**
     * Render the listings widget
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        // Background
        gfx.m_280509_(x, y, x + width, y + height, BACKGROUND_COLOR);
        
        if (listings == null || listings.isEmpty()) {
            // Empty state
            String msg = "No sellers available";
            int msgWidth = font.m_92895_(msg);
            int msgX = x + (width - msgWidth) / 2;
            int msgY = y + height / 2;
            gfx.m_280056_(font, msg, msgX, msgY, 0x808080, false);
            return;
        }
        
        // Render header
        int headerY = y + PADDING;
        gfx.m_280056_(font, "Seller", x + PADDING, headerY, TEXT_COLOR, false);
        gfx.m_280056_(font, "Qty", x + width - 80, headerY, TEXT_COLOR, false);
        gfx.m_280056_(font, "Price", x + width - 40, headerY, TEXT_COLOR, false);
        
        int rowY = headerY + 12;
        
        // Render seller rows
        int visibleRows = (height - PADDING - 12) / ROW_HEIGHT;
        for (int i = 0; i < Math.min(listings.size(), visibleRows); i++) {
            int actualIndex = i + scrollOffset;
            // Stops early when the scroll offset leaves fewer than visibleRows entries after it.
            if (actualIndex >= listings.size()) break;
            
            AggregatedListing.ListingRow listing = listings.get(actualIndex);
            int currentRowY = rowY + (i * ROW_HEIGHT);
            
            // Highlight selected row
            if (listing == selectedRow) {
                gfx.m_280509_(x, currentRowY, x + width, currentRowY + ROW_HEIGHT, SELECTED_COLOR);
            }
            
            // Seller name
            String sellerName = truncateText(listing.getSellerName(), 60);
            gfx.m_280056_(font, sellerName, x + PADDING, currentRowY + 2, TEXT_COLOR, false);
            
            // Quantity
            String qty = String.valueOf(listing.getQty());
            gfx.m_280056_(font, qty, x + width - 75, currentRowY + 2, TEXT_COLOR, false);
            
            // Price with coin emoji
            String priceStr = listing.getUnitPrice() + "\ud83d\udcb0";
            gfx.m_280056_(font, priceStr, x + width - 35, currentRowY + 2, PRICE_COLOR, false);
        }
    }
    
    /**
     * Handle mouse click
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (listings == null || listings.isEmpty()) return false;
        
        // Check if click is within widget bounds
        if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
            return false;
        }
        
        // Calculate which row was clicked
        int headerY = y + PADDING;
        int rowY = headerY + 12;
        // Example: with y = 0, rows start at 20, so mouseY 45 gives (45 - 20) / 20 = 1, the second
        // visible row. The int cast truncates toward zero, so clicks up to 20 pixels above rowY
        // would also give 0.
        int clickedRowIndex = (int) ((mouseY - rowY) / ROW_HEIGHT);
        
        int actualIndex = clickedRowIndex + scrollOffset;
        // The mouseY < rowY test rejects header clicks that truncation would map to row 0. The
        // size test rejects clicks below the last entry.
        if (mouseY < rowY || actualIndex < 0 || actualIndex >= listings.size()) return false;
        
        // Select the row
        selectedRow = listings.get(actualIndex);
        if (onRowSelected != null) {
            onRowSelected.accept(selectedRow);
        }
        
        return true;
    }
    
    /**
     * Handle mouse scroll
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (listings == null || listings.isEmpty()) return false;
        
        if (mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height) {
            int visibleRows = (height - PADDING - 12) / ROW_HEIGHT;
            // Example: 10 listings with 4 visible allow offsets 0 through 6.
            int maxScroll = Math.max(0, listings.size() - visibleRows);
            
            // A positive delta scrolls toward the top. The cast drops the fractional part, so a
            // delta of 0.5 does not move the list.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) delta));
            return true;
        }
        
        return false;
    }
    
    /**
     * Truncate text to fit within max width
     */
    private String truncateText(String text, int maxWidth) {
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        
        String truncated = text;
        // Removes one character at a time until the text plus the ellipsis fits or nothing is
        // left. Once the first check has failed, the result always ends in "...".
        while (font.m_92895_(truncated + "...") > maxWidth && !truncated.isEmpty()) {
            truncated = truncated.substring(0, truncated.length() - 1);
        }
        return truncated + "...";
    }
    
    /**
     * Null whenever the current list is null or empty.
     */
    public AggregatedListing.ListingRow getSelectedRow() {
        return selectedRow;
    }
}
