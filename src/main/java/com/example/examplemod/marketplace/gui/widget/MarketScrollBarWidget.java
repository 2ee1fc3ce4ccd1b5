package com.example.examplemod.marketplace.gui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Reusable scrollbar widget for scrollable lists and sections.
 * Features:
 * - Drag to scroll
 * - Click on track to page up/down
 * - Visual feedback on hover/drag
 * - Dynamic sizing based on content
 */
public class MarketScrollBarWidget {
    
    /**
     * Position and height are fixed at construction; the width is always WIDTH.
     */
    private final int x;
    private final int y;
    private final int height;
    private final IntSupplier totalRowsSupplier;      // Total number of rows in content
    private final IntSupplier visibleRowsSupplier;    // Number of rows visible at once
    private final IntSupplier scrollRowSupplier;      // Current scroll row offset
    private final IntConsumer onScrollRowChanged;     // Callback when scroll changes
    
    /**
     * The drag start position and row are kept so that each drag event is measured from the press
     * point. Adding per-event deltas instead would let rounding errors pile up.
     */
    private boolean isDragging = false;
    private int dragStartY = 0;
    private int dragStartScrollRow = 0;
    
    // Scrollbar colors and dimensions
    private static final int TRACK_COLOR = 0xFF3E4552;       // Track background
    private static final int THUMB_COLOR = 0xFF8B8B8B;        // Thumb color (gray)
    private static final int THUMB_HOVER_COLOR = 0xFFAAAAAA;  // Thumb on hover
    private static final int WIDTH = 6;                       // Scrollbar width
    private static final int MIN_THUMB_HEIGHT = 10;           // Minimum thumb size
    
    /**
     * Row counts and position are read from the suppliers on every call, so the widget keeps no
     * copy of them. The owner must store the value given to onScrollRowChanged so that
     * scrollRowSupplier returns it.
     */
    public MarketScrollBarWidget(
        int x, int y, int height,
        IntSupplier totalRowsSupplier,
        IntSupplier visibleRowsSupplier,
        IntSupplier scrollRowSupplier,
        IntConsumer onScrollRowChanged
    ) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.totalRowsSupplier = totalRowsSupplier;
        this.visibleRowsSupplier = visibleRowsSupplier;
        this.scrollRowSupplier = scrollRowSupplier;
        this.onScrollRowChanged = onScrollRowChanged;
    }
    
    /**
     * Render the scrollbar (track + thumb)
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int totalRows = totalRowsSupplier.getAsInt();
        int visibleRows = visibleRowsSupplier.getAsInt();
        int scrollRow = scrollRowSupplier.getAsInt();
        
        // Don't show scrollbar if everything fits
        if (totalRows <= visibleRows) {
            return;
        }
        
        // Draw track
        gfx.m_280509_(x, y, x + WIDTH, y + height, TRACK_COLOR);
        
        // Calculate thumb size and position
        int thumbHeight = Math.max(MIN_THUMB_HEIGHT, (height * visibleRows) / totalRows);
        // With height 100, 5 visible rows and 20 in total, the thumb is max(10, 500/20) = 25 px.
        // There are 15 scrollable rows and 75 px of travel, so row 6 draws the thumb at y + 450/15
        // = y + 30.
        int maxScrollRows = totalRows - visibleRows;
        int scrollableHeight = height - thumbHeight;
        // The early return above already keeps maxScrollRows at 1 or more here.
        int thumbY = y + (scrollableHeight * scrollRow) / Math.max(1, maxScrollRows);
        
        // Determine thumb color (hover effect)
        boolean isHovered = mouseX >= x && mouseX < x + WIDTH &&
                           mouseY >= thumbY && mouseY < thumbY + thumbHeight;
        // The thumb stays highlighted while dragging, even after the cursor leaves it.
        int thumbColor = isHovered || isDragging ? THUMB_HOVER_COLOR : THUMB_COLOR;
        
        // Draw thumb
        gfx.m_280509_(x, thumbY, x + WIDTH, thumbY + thumbHeight, thumbColor);
    }
    
    /**
     * Handle mouse click on the scrollbar
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false; // Only left click
        
        int totalRows = totalRowsSupplier.getAsInt();
        int visibleRows = visibleRowsSupplier.getAsInt();
        
        if (totalRows <= visibleRows) return false;
        
        // Check if click is on scrollbar
        if (mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + height) {
            int scrollRow = scrollRowSupplier.getAsInt();
            
            // Calculate thumb position
            int thumbHeight = Math.max(MIN_THUMB_HEIGHT, (height * visibleRows) / totalRows);
            // This thumb geometry repeats render's formulas and must stay identical, or a click
            // would hit a thumb in a different place from the drawn one.
            int maxScrollRows = totalRows - visibleRows;
            int scrollableHeight = height - thumbHeight;
            int thumbY = y + (scrollableHeight * scrollRow) / Math.max(1, maxScrollRows);
            
            // Check if clicking on thumb (start drag)
            if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                isDragging = true;
                dragStartY = (int)mouseY;
                dragStartScrollRow = scrollRow;
                return true;
            } else {
                // Clicking on track - move by one page
                if (mouseY < thumbY) {
                    // Page up
                    onScrollRowChanged.accept(Math.max(0, scrollRow - visibleRows));
                } else {
                    // Page down
                    onScrollRowChanged.accept(Math.min(maxScrollRows, scrollRow + visibleRows));
                }
                // A track click pages by visibleRows, clamped to 0..maxScrollRows. It consumes the
                // event without starting a drag.
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Handle mouse drag
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a press that landed on the thumb starts this. The button is not checked here.
        if (!isDragging) return false;
        
        int totalRows = totalRowsSupplier.getAsInt();
        int visibleRows = visibleRowsSupplier.getAsInt();
        int maxScrollRows = totalRows - visibleRows;
        
        // Calculate thumb height (same formula as render)
        int thumbHeight = Math.max(MIN_THUMB_HEIGHT, (height * visibleRows) / totalRows);
        int scrollableHeight = height - thumbHeight;
        
        // Map the thumb's pixel movement since drag start to a row offset
        int deltaY = (int)mouseY - dragStartY;
        // With 75 px of travel and 15 rows, a 20 px move gives 300/75 = 4 rows. Integer division
        // truncates toward zero, so moves under 5 px change nothing in either direction.
        int deltaScrollRows = (deltaY * maxScrollRows) / Math.max(1, scrollableHeight);
        
        // The row stays in range however far the cursor goes past the track.
        int newScrollRow = Math.max(0, Math.min(maxScrollRows, dragStartScrollRow + deltaScrollRows));
        onScrollRowChanged.accept(newScrollRow);
        
        return true;
    }
    
    /**
     * Handle mouse release
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left-button release ends the drag.
        if (button == 0 && isDragging) {
            isDragging = false;
            return true;
        }
        return false;
    }
}
