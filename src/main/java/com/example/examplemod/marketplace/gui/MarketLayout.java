/*
 * Computes every rectangle once in the constructor from the screen size and exposes them as final
 * fields, so a resized screen needs a new instance. The panel is capped at 520x340 and otherwise
 * kept 10 px from each screen edge. The tab row sits 30 px below the panel top and the content
 * area starts 4 px under the tabs. The Browse columns run left to right: a 40 px category rail, a
 * grid of whole 26 px cells, then the centre and right columns, which share whatever width the
 * grid leaves.
 */
package com.example.examplemod.marketplace.gui;

/**
 * Geometry of the marketplace screen for one screen size: the panel, the tab row, the content
 * rectangle and the Browse tab's columns (category rail, grid, scrollbar, focus/sellers, buy pane).
 */
public class MarketLayout {
    private static final int MAX_PANEL_W = 520;
    private static final int MAX_PANEL_H = 340;
    private static final int PAD = 8;
    private static final int TAB_GAP = 4;
    private static final int TAB_COUNT = 5;
    /** Below this content width the focus and sellers column is left out. */
    private static final int CENTER_COL_MIN_CONTENT_W = 420;
    private static final int CENTER_COL_W = 140;
    private static final int RIGHT_COL_W = 130;

    public final int panelX, panelY, panelW, panelH;
    public final int tabsY, tabW, tabsH;
    public final int contentX, contentY, contentW, contentH;
    public final int categoryRailX, categoryRailW;
    public final int leftColX, leftColW;
    public final int gridSlotSize, gridColumns;
    public final boolean centerColVisible;
    public final int centerColX, centerColW;
    public final int rightColX, rightColW;
    public final int gutter;

    public MarketLayout(int screenWidth, int screenHeight) {
        panelW = Math.min(screenWidth - 20, MAX_PANEL_W);
        panelH = Math.min(screenHeight - 20, MAX_PANEL_H);
        panelX = (screenWidth - panelW) / 2;
        panelY = (screenHeight - panelH) / 2;

        tabsY = panelY + 30;
        tabsH = 20;
        // Five tabs with four 4 px gaps share the inner width, capped at 80. Example: panelW 460
        // gives (460-16-16)/5 = 85, so 80.
        tabW = Math.min(80, (panelW - 2 * PAD - (TAB_COUNT - 1) * TAB_GAP) / TAB_COUNT);

        contentX = panelX + PAD;
        contentY = tabsY + tabsH + 4;
        contentW = panelW - 2 * PAD;
        contentH = panelY + panelH - PAD - contentY;

        gutter = 10;
        gridSlotSize = 24;
        categoryRailX = contentX;
        categoryRailW = 40;
        leftColX = categoryRailX + categoryRailW + 4;

        centerColVisible = contentW >= CENTER_COL_MIN_CONTENT_W;
        int contentRight = contentX + contentW;
        int buyNeed = centerColVisible ? CENTER_COL_W + gutter + RIGHT_COL_W : RIGHT_COL_W;
        int gridArea = contentRight - leftColX - gutter - buyNeed;
        // Each cell is a 24 px slot plus 2 px spacing, and the 8 px is padding around the grid; at
        // least one column is always kept. Example on a 480x270 screen: contentRight 462, leftColX
        // 62, buyNeed 280, gridArea 110, so (110-8)/26 = 3 columns and leftColW 86.
        gridColumns = Math.max(1, (gridArea - 8) / (gridSlotSize + 2));
        leftColW = gridColumns * (gridSlotSize + 2) + 8;

        // The scrollbar stands in the gutter right of the grid.
        centerColX = leftColX + leftColW + gutter;
        int rest = contentRight - centerColX - gutter;
        if (centerColVisible) {
            rightColW = RIGHT_COL_W;
            // The centre column takes the whole remainder, so it can be wider than CENTER_COL_W.
            // Example continued: centerColX 158, rest 294, centerColW 164, rightColX 332, and
            // 332+130 ends exactly at contentRight 462.
            centerColW = rest - rightColW;
        } else {
            // With no separate focus column the remainder is halved, and an odd pixel goes to the
            // right column.
            centerColW = rest / 2;
            rightColW = rest - centerColW;
        }
        rightColX = centerColX + centerColW + gutter;
    }

    public int getTabX(int tabIndex) {
        // Tabs are spaced tabW + TAB_GAP apart from the panel's left padding; example: panelX 10
        // and tabW 80 put tab 2 at 10+8+2*84 = 186.
        return panelX + PAD + tabIndex * (tabW + TAB_GAP);
    }
}
