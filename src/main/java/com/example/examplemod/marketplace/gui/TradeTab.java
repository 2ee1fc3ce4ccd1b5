/*
 * Draws a scrollable list of trade listings, a form for creating a listing and a details panel for
 * the owner's own listing, and turns clicks, keys and typed characters into requests sent through
 * NetworkHandler. Listings arrive through the static updateListings, which replaces a shared list
 * and bumps a version counter. Each render first calls refreshListingsIfNeeded, which picks up the
 * new list once the tab's own version falls behind. The flags showCreateDialog and
 * showDetailsDialog take over both drawing and input while set, and the list stays hidden behind
 * them. Each box on screen is laid out twice, once in a render method and once in its click
 * handler, so both sets of coordinates must change together.
 */
package com.example.examplemod.marketplace.gui;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Trade Tab - Create and join trade listings.
 * User-to-user trading with timed listings.
 */
public class TradeTab extends MarketScreenTab {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Gates only the log lines in the constructor and in onTabActivated; every other log call in
     * the class runs regardless of this flag.
     */
    private static final boolean DEBUG_UI = true;

    /**
     * Row height plus padding gives a 40-pixel pitch per listing. renderContent, mouseClicked and
     * mouseScrolled all divide the free height by this pitch, so all three change together when
     * either value changes.
     */
    private static final int LISTING_HEIGHT = 36;
    private static final int LISTING_PADDING = 4;

    /**
     * Used to tell the player's own listings from others by comparing each listing's listerId with
     * player.m_20148_(). The icon box in the create form also reads the carried stack through it.
     */
    private final Player player;

    // Trade listings (client-side cache)
    private List<TradeListingEntry> listings = new ArrayList<>();
    /**
     * Held as an object reference, but the row highlight and the refresh both match it by
     * listingId, so an entry from an older list still counts as selected.
     */
    private TradeListingEntry selectedListing = null;

    // Create listing dialog state
    private boolean showCreateDialog = false;
    /**
     * The form strings are cleared each time the Create button opens the dialog; charTyped caps
     * them at 32 and 128 characters.
     */
    private String listingName = "";
    private String listingDescription = "";
    private ItemStack selectedIcon = ItemStack.f_41583_;

    // Input focus
    private String focusedField = "name"; // "name" or "desc"

    // View session dialog state (for lister who owns a listing)
    private boolean showDetailsDialog = false;

    // Tooltip for badge hover
    private String pendingTooltip = null;
    /**
     * Records the mouse position at the moment a badge was found hovered, so renderContent can
     * draw the tooltip after every row is drawn.
     */
    private int pendingTooltipX = 0;
    private int pendingTooltipY = 0;

    // Static cache for listings
    private static List<TradeListingEntry> cachedListings = new ArrayList<>();
    /**
     * Rises by one on each updateListings call. Tabs compare it with their own copy to learn that
     * the shared list was replaced.
     */
    private static int cacheVersion = 0;
    /**
     * Starts at -1, below any value the shared counter takes when it counts up from 0, so a new
     * tab's first render runs the refresh path even though the constructor already points at the
     * shared list.
     */
    private int localCacheVersion = -1;

    /**
     * Pointing listings at the shared list here lets a tab built after an update show data from
     * its first frame.
     */
    public TradeTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
        this.listings = cachedListings;

        if (DEBUG_UI) {
            LOGGER.info("[TRADE_UI] TradeTab created at x={} y={} w={} h={}", x, y, width, height);
        }
    }

    /**
     * Each activation sends a fresh request without waiting for the answer. Until a new list comes
     * in through updateListings, the tab shows whatever the shared cache already holds.
     */
    @Override
    public void onTabActivated() {
        // Request listings from server
        com.example.examplemod.network.NetworkHandler.sendToServer(
                new com.example.examplemod.trade.network.RequestTradeListingsC2S());

        if (DEBUG_UI) {
            LOGGER.info("[TRADE_UI] Tab activated - requesting listings, current cache size={}", cachedListings.size());
        }
    }

    /**
     * Replace the shared listings cache.
     */
    public static void updateListings(List<TradeListingEntry> newListings) {
        // Copying into a new ArrayList keeps later changes to the caller's list out of the cache,
        // though the entry objects themselves are shared. Tabs keep showing the old list object
        // until their next refresh sees the raised version.
        cachedListings = new ArrayList<>(newListings);
        cacheVersion++;
        LOGGER.info("[TRADE_UI] Listings cache updated: count={} version={}", cachedListings.size(), cacheVersion);
    }

    /**
     * Cheap on most frames: only the version comparison runs unless updateListings has been called
     * since this tab last looked.
     */
    private void refreshListingsIfNeeded() {
        if (localCacheVersion != cacheVersion) {
            listings = cachedListings;
            localCacheVersion = cacheVersion;
            // The selection follows its listing into the new list, so an open dialog shows it as it now is.
            TradeListingEntry previous = selectedListing;
            // When the selected id no longer appears in the new list, orElse keeps the old entry,
            // so an open details dialog goes on showing a listing that the new data dropped.
            selectedListing = previous == null ? null : listings.stream()
                    .filter(l -> l.listingId.equals(previous.listingId)).findFirst().orElse(previous);
            LOGGER.info("[TRADE_UI] Local listings refreshed from cache: count={}", listings.size());
        }
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Runs before anything is drawn so that the dialogs and the rows read the same list in
        // this frame.
        refreshListingsIfNeeded();

        // Render modals on top
        if (showCreateDialog) {
            // The create dialog wins over the details dialog. Returning here also skips the list,
            // so no row or badge is drawn beneath the overlay.
            renderCreateDialog(gfx, mouseX, mouseY);
            return;
        }

        // The details dialog needs a selection; with showDetailsDialog set but no selection, the
        // list is drawn as usual and the next click clears the flag.
        if (showDetailsDialog && selectedListing != null) {
            renderDetailsDialog(gfx, mouseX, mouseY);
            return;
        }

        // Header
        int textX = x + 6;
        int headerY = y + 4;
        gfx.m_280056_(font, "Trade Floor", textX, headerY, 0xFFFFFFFF, false);

        // Create button
        int createBtnW = 80;
        // Right-aligned with a 6-pixel margin: with width 300 the button spans x+214 to x+294 and
        // y+2 to y+18. mouseClicked repeats these exact numbers for its hit test.
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;
        boolean createHovered = mouseX >= createBtnX && mouseX < createBtnX + createBtnW
                && mouseY >= createBtnY && mouseY < createBtnY + createBtnH;
        // A lighter blue on hover; the same pair of colors is used by renderDialogButton.
        int createBg = createHovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(createBtnX, createBtnY, createBtnX + createBtnW, createBtnY + createBtnH, createBg);
        drawButtonBorder(gfx, createBtnX, createBtnY, createBtnW, createBtnH);
        gfx.m_280137_(font, "+ Create", createBtnX + createBtnW / 2, createBtnY + 4, 0xFFFFFFFF);

        // The list begins 20 pixels below the tab top, 14 for the header line and 6 as a gap.
        // mouseClicked computes the same value, and mouseScrolled writes the 20 directly.
        int listY = y + 14 + 6;

        // Empty state
        if (listings.isEmpty()) {
            // The empty state returns before the tooltip reset and the scroll bar, so neither is
            // touched while there are no listings.
            gfx.m_280056_(font, "No active trade listings", textX, listY + 20, 0xFFAAAAAA, false);
            gfx.m_280056_(font, "Create one to start trading!", textX, listY + 35, 0xFFAAAAAA, false);
            return;
        }

        // Reset pending tooltip
        pendingTooltip = null;

        // Render listings
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            // scrollOffset comes from the base class. Slot i shows listing i + scrollOffset, and
            // the break stops the loop when a shorter list from a refresh leaves the offset past
            // its end.
            int displayIndex = i + scrollOffset;
            if (displayIndex >= listings.size()) break;

            TradeListingEntry listing = listings.get(displayIndex);
            // The vertical position uses the slot i rather than displayIndex, so a scrolled list
            // still starts drawing at the top of the list area.
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);

            renderListingRow(gfx, listing, entryY, mouseX, mouseY);
        }

        // Render tooltip on top of everything
        if (pendingTooltip != null) {
            // Drawn after the loop so that no later row covers it. Only the badge that set
            // pendingTooltip last in this frame is shown.
            renderBadgeTooltip(gfx, pendingTooltipX, pendingTooltipY, pendingTooltip);
        }

        // Scroll indicator
        if (listings.size() > maxVisible) {
            // The bar appears only when listings overflow the visible rows, which is also the only
            // case where mouseScrolled changes the offset.
            renderScrollIndicator(gfx, listings.size(), maxVisible, listY);
        }
    }

    /**
     * Places a box 8 pixels right of the cursor and above it. Example: mouse (100, 50) and
     * 40-pixel text give width 48, left 108 and top 50 - 12 - 4 = 34. A right edge past x + width
     * moves the box left to end 4 pixels inside, and a top above y flips the box to 16 pixels
     * below the cursor.
     */
    private void renderBadgeTooltip(GuiGraphics gfx, int mouseX, int mouseY, String text) {
        int tooltipW = font.m_92895_(text) + 8;
        int tooltipH = 12;
        int tooltipX = mouseX + 8;
        int tooltipY = mouseY - tooltipH - 4;

        // Keep on screen
        if (tooltipX + tooltipW > x + width) tooltipX = x + width - tooltipW - 4;
        if (tooltipY < y) tooltipY = mouseY + 16;

        // Background
        gfx.m_280509_(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xF0101010);
        // Border
        gfx.m_280509_(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY - 1, 0xFF505050);
        // The four strips run along the outermost pixel of the 2-pixel margin added around the box
        // by the background fill, framing it.
        gfx.m_280509_(tooltipX - 2, tooltipY + tooltipH + 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xFF505050);
        gfx.m_280509_(tooltipX - 2, tooltipY - 1, tooltipX - 1, tooltipY + tooltipH + 1, 0xFF505050);
        gfx.m_280509_(tooltipX + tooltipW + 1, tooltipY - 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 1, 0xFF505050);

        // Text sits 2 pixels inside the box, which is why the width includes 8 pixels beyond the
        // text.
        gfx.m_280056_(font, text, tooltipX + 2, tooltipY + 2, 0xFFE0E0E0, false);
    }

    /**
     * Builds one 36-pixel row with the icon and three text lines on the left and the controls laid
     * out from the right edge leftward. Every button position here is recomputed in mouseClicked,
     * so a change to one place needs the same change in the other.
     */
    private void renderListingRow(GuiGraphics gfx, TradeListingEntry listing, int entryY, int mouseX, int mouseY) {
        int rowX = x + 4;
        int rowW = width - 8;
        int rowH = LISTING_HEIGHT;

        boolean isHovered = mouseX >= rowX && mouseX < rowX + rowW
                && mouseY >= entryY && mouseY < entryY + rowH;
        // Matched by listingId rather than by reference, so the highlight survives list refreshes
        // that bring new entry objects.
        boolean isSelected = selectedListing != null && selectedListing.listingId.equals(listing.listingId);

        // Background
        int bgColor = isSelected ? 0x603C82FF : (isHovered ? 0x40FFFFFF : 0x20FFFFFF);
        // Selection takes precedence over hover. The three colors differ mostly in their top byte,
        // which is the alpha in these ARGB values, so the row tint grows stronger from idle
        // through hover to selected.
        gfx.m_280509_(rowX, entryY, rowX + rowW, entryY + rowH, bgColor);

        // Border for selected
        if (isSelected) {
            gfx.m_280509_(rowX, entryY, rowX + rowW, entryY + 1, 0xFF3C82FF);
            gfx.m_280509_(rowX, entryY + rowH - 1, rowX + rowW, entryY + rowH, 0xFF3C82FF);
        }

        // Icon
        if (!listing.iconStack.m_41619_()) {
            // A 16-pixel icon centered in the 36-pixel row sits (36 - 16) / 2 = 10 pixels below
            // the row top.
            gfx.m_280480_(listing.iconStack, rowX + 4, entryY + (rowH - 16) / 2);
        }

        // Name
        int textX = rowX + 26;
        // The text column starts 26 pixels into the row to clear the icon; the name, lister and
        // timer lines sit 4, 14 and 24 pixels down.
        gfx.m_280056_(font, listing.name, textX, entryY + 4, 0xFFFFFFFF, false);

        // Lister
        gfx.m_280056_(font, "by " + listing.listerName, textX, entryY + 14, 0xFFE6E6E6, false);

        // Timer
        String timeStr = formatTimeRemaining(listing.remainingTimeMs);
        // Under one minute, 60000 ms, the timer turns red; the details dialog uses the same
        // threshold.
        int timeColor = listing.remainingTimeMs < 60000 ? 0xFFF44336 : 0xFFAAAAAA;
        gfx.m_280056_(font, timeStr, textX, entryY + 24, timeColor, false);

        // Badges (vertically centered, left of the buttons)
        int indicatorY = entryY + (rowH - 12) / 2;
        // Badges are 12 pixels tall, so (36 - 12) / 2 = 12 centers them in the row.
        int rightEdge = rowX + rowW;

        // Decides which set of controls is drawn, and mouseClicked makes the same test to decide
        // which button to hit-test.
        if (!listing.listerId.equals(player.m_20148_())) {
            // Join button for non-owners
            int btnW = 50;
            // With width 300, rightEdge is x+296, so the button spans x+242 to x+292. The lock
            // badge then sits at x+218 to x+236 and the slot badge at x+182 to x+214.
            int btnX = rightEdge - btnW - 4;
            int btnY = entryY + 4;
            // The button is inset 4 pixels top and bottom, leaving it 28 pixels tall.
            int btnH = rowH - 8;

            // Render lock indicator (non-interactive for now)
            int lockBadgeW = 18;
            int lockBadgeX = btnX - lockBadgeW - 6;
            renderLockBadge(gfx, lockBadgeX, indicatorY, mouseX, mouseY, listing);

            // Render slot badge (preview, non-interactive)
            int slotBadgeW = 32;
            int slotBadgeX = lockBadgeX - slotBadgeW - 4;
            renderSlotBadge(gfx, slotBadgeX, indicatorY, mouseX, mouseY, listing);

            // Join button or banned/locked state
            if (listing.isBanned) {
                // Show ban timer
                String banText = formatBanTime(listing.banRemainingMs);
                // The ban is tested before the lock, so a banned player sees the countdown even on
                // a full listing; mouseClicked keeps the same order.
                int banBg = 0xFF5D4037;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, banBg);
                // (btnH - 8) / 2 puts the label 10 pixels down in the 28-pixel button, the same
                // offset used for every label in this row.
                gfx.m_280137_(font, banText, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else if (listing.isLocked) {
                // Show locked/full button
                int lockedBg = 0xFF616161;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, lockedBg);
                gfx.m_280137_(font, "Full", btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else {
                boolean joinHovered = mouseX >= btnX && mouseX < btnX + btnW
                        && mouseY >= btnY && mouseY < btnY + btnH;
                int joinBg = joinHovered ? 0xFF2E7D32 : 0xFF1B5E20;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, joinBg);
                gfx.m_280137_(font, "Join", btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
            }
        } else {
            // Cancel button for owner (with slot badge left of it)
            int cancelBtnW = 60;
            // For the owner the cancel button spans x+232 to x+292 at width 300, and the slot
            // badge, 8 pixels further left, spans x+192 to x+224. No lock badge is drawn.
            int cancelBtnX = rightEdge - cancelBtnW - 4;
            int cancelBtnY = entryY + 4;
            int cancelBtnH = rowH - 8;

            // Slot badge for owner too
            int slotBadgeW = 32;
            int slotBadgeX = cancelBtnX - slotBadgeW - 8;
            renderSlotBadge(gfx, slotBadgeX, indicatorY, mouseX, mouseY, listing);

            boolean cancelHovered = mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW
                    && mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH;
            int cancelBg = cancelHovered ? 0xFFC62828 : 0xFFB71C1C;
            gfx.m_280509_(cancelBtnX, cancelBtnY, cancelBtnX + cancelBtnW, cancelBtnY + cancelBtnH, cancelBg);
            gfx.m_280137_(font, "Cancel", cancelBtnX + cancelBtnW / 2, cancelBtnY + (cancelBtnH - 8) / 2, 0xFFFFFFFF);
        }
    }

    /**
     * Render slot capacity badge (preview).
     */
    private void renderSlotBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        // Repeats the 32 that both callers use to place the badge, so a change in width needs all
        // three places to agree.
        int badgeW = 32;
        int badgeH = 12;

        // Background
        int bgColor = 0x40606060;
        gfx.m_280509_(x, y, x + badgeW, y + badgeH, bgColor);

        // Border
        int borderColor = 0x30808080;
        gfx.m_280509_(x, y, x + badgeW, y + 1, borderColor);
        gfx.m_280509_(x, y + badgeH - 1, x + badgeW, y + badgeH, borderColor);
        gfx.m_280509_(x, y, x + 1, y + badgeH, borderColor);
        gfx.m_280509_(x + badgeW - 1, y, x + badgeW, y + badgeH, borderColor);

        // Icon (small)
        String icon = "\u2022";
        gfx.m_280056_(font, icon, x + 2, y + 2, 0xFFAAAAAA, false);

        // Text
        String slotText = listing.isLocked ? "1/1" : "0/1";
        int textColor = 0xFFB0B0B0;
        gfx.m_280056_(font, slotText, x + 10, y + 2, textColor, false);

        // Tooltip on hover - don't render here, collect for later
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        if (hovered) {
            pendingTooltip = "Session capacity (preview)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }

    /**
     * Render lock indicator (non-interactive preview).
     */
    private void renderLockBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        // Matches lockBadgeW in renderListingRow, which leaves 6 pixels between this badge and the
        // join button.
        int badgeW = 18;
        int badgeH = 12;

        // Background
        int bgColor = 0x30505050;
        gfx.m_280509_(x, y, x + badgeW, y + badgeH, bgColor);

        // Lock icon (simple "L" for now)
        int iconColor = 0xFF808060;
        String lockIcon = "\u26BF"; // Lock symbol
        gfx.m_280056_(font, "L", x + 5, y + 2, iconColor, false);

        // Tooltip - collect for later
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        // Same deferred tooltip as the slot badge; when both are hovered in one frame, the later
        // call wins.
        if (hovered) {
            pendingTooltip = "Password lock (not enforced yet)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }

    /**
     * Whole seconds, truncated. 125000 ms gives 125 s, which is 2 minutes and 5 seconds, shown as
     * "2:05". 45000 ms gives "45s", and anything below 1000 ms gives "0s".
     */
    private String formatBanTime(long ms) {
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        if (minutes > 0) {
            // %02d pads the seconds, so 2 minutes and 5 seconds read "2:05" rather than "2:5".
            return minutes + ":" + String.format("%02d", seconds);
        }
        return seconds + "s";
    }

    /**
     * The 220 by 160 panel is centered in the tab: with width 300 and height 200 it starts at
     * x+40, y+20. A tab smaller than the panel gives negative offsets, and the panel then extends
     * past the tab edges.
     */
    private void renderCreateDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        int dialogW = 220;
        int dialogH = 160;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Overlay
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);

        // Dialog background
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);

        // Border
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);

        // Title
        gfx.m_280137_(font, "Create Trade Listing", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);

        // Name field - clear label spacing and hit box
        gfx.m_280056_(font, "Name:", dialogX + 10, dialogY + 30, 0xFFE6E6E6, false);
        // The field covers dialogX+60 to +210 and dialogY+26 to +40, the exact box
        // handleCreateDialogClick tests for focus.
        renderInputField(gfx, dialogX + 60, dialogY + 26, 150, 14, listingName,
                "name".equals(focusedField));

        // Description field - separate line with clear spacing
        gfx.m_280056_(font, "Description:", dialogX + 10, dialogY + 52, 0xFFE6E6E6, false);
        // The description field covers dialogX+10 to +210 and dialogY+64 to +78, again mirrored in
        // the click handler.
        renderInputField(gfx, dialogX + 10, dialogY + 64, 200, 14, listingDescription,
                "desc".equals(focusedField));

        // Icon instruction - separate area with clear hit box
        gfx.m_280056_(font, "Icon: Hold item & click here", dialogX + 10, dialogY + 90, 0xFFAAAAAA, false);
        // A 20-pixel square at (10, 102) inside the panel; handleCreateDialogClick tests the same
        // square to capture the icon.
        int iconBoxX = dialogX + 10;
        int iconBoxY = dialogY + 102;
        gfx.m_280509_(iconBoxX, iconBoxY, iconBoxX + 20, iconBoxY + 20, 0xFF333333);
        if (!selectedIcon.m_41619_()) {
            // The item is inset 2 pixels, which centers a 16-pixel icon in the 20-pixel box.
            gfx.m_280480_(selectedIcon, iconBoxX + 2, iconBoxY + 2);
        }

        // Buttons
        int btnY = dialogY + dialogH - 24;
        renderDialogButton(gfx, "Cancel", dialogX + 10, btnY, 60, 16, mouseX, mouseY);
        renderDialogButton(gfx, "Create", dialogX + dialogW - 70, btnY, 60, 16, mouseX, mouseY);
    }

    private void renderInputField(GuiGraphics gfx, int fieldX, int fieldY, int fieldW, int fieldH, String text, boolean focused) {
        // Focus changes both fill and border, the border turning the same blue as the Create
        // button.
        int bgColor = focused ? 0xFF3E4552 : 0xFF2A2F3A;
        int borderColor = focused ? 0xFF3C82FF : 0xFF404552;

        gfx.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH, bgColor);
        gfx.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 1, borderColor);
        gfx.m_280509_(fieldX, fieldY + fieldH - 1, fieldX + fieldW, fieldY + fieldH, borderColor);
        gfx.m_280509_(fieldX, fieldY, fieldX + 1, fieldY + fieldH, borderColor);
        gfx.m_280509_(fieldX + fieldW - 1, fieldY, fieldX + fieldW, fieldY + fieldH, borderColor);

        String displayText = text;
        if (focused) {
            // The underscore cursor is appended before the width test, so it counts toward the
            // space available.
            displayText = text + "_";
        }
        // Truncate if too long, keeping the end that is being typed
        if (font.m_92895_(displayText) > fieldW - 4) {
            // The test leaves a 4-pixel margin, and the kept tail gets 8 pixels less so the "..."
            // prefix fits. Per the comment above, the typed end stays visible.
            displayText = "..." + font.m_92837_(displayText, fieldW - 12, true);
        }

        // Text is inset 3 pixels from the left and top edges of the field.
        gfx.m_280056_(font, displayText, fieldX + 3, fieldY + 3, 0xFFFFFFFF, false);
    }

    /**
     * Used by both dialogs. (btnH - 8) / 2 places the label 4 pixels down in a 16-pixel button,
     * the same offset renderContent gives the "+ Create" label.
     */
    private void renderDialogButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW
                && mouseY >= btnY && mouseY < btnY + btnH;

        int bgColor = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.m_280137_(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Render a test button with distinct styling
     */
    private void renderTestButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        // Same hit rule and label offset as renderDialogButton, but with an orange fill and black
        // text.
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW
                && mouseY >= btnY && mouseY < btnY + btnH;

        int bgColor = hovered ? 0xFFFFAA00 : 0xFFCC8800;
        gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.m_280137_(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFF000000);
    }

    /**
     * Four one-pixel strips along the inside edges of the box, drawn over whatever fill was laid
     * down first.
     */
    private void drawButtonBorder(GuiGraphics gfx, int bx, int by, int bw, int bh) {
        gfx.m_280509_(bx, by, bx + bw, by + 1, 0xFF404552);
        gfx.m_280509_(bx, by + bh - 1, bx + bw, by + bh, 0xFF404552);
        gfx.m_280509_(bx, by, bx + 1, by + bh, 0xFF404552);
        gfx.m_280509_(bx + bw - 1, by, bx + bw, by + bh, 0xFF404552);
    }

    /**
     * Same four-strip frame and color as drawButtonBorder, used around the dialog panels.
     */
    private void drawPanelBorder(GuiGraphics gfx, int px, int py, int pw, int ph) {
        gfx.m_280509_(px, py, px + pw, py + 1, 0xFF404552);
        gfx.m_280509_(px, py + ph - 1, px + pw, py + ph, 0xFF404552);
        gfx.m_280509_(px, py, px + 1, py + ph, 0xFF404552);
        gfx.m_280509_(px + pw - 1, py, px + pw, py + ph, 0xFF404552);
    }

    /**
     * Example: height 200 gives a bar 170 tall. With 10 listings and 4 visible, the thumb is 170 *
     * 4 / 10 = 68 and maxScroll is 6. At scrollOffset 3 the thumb top is listY + (170 - 68) * 3 /
     * 6 = listY + 51.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listY) {
        int scrollBarX = x + width - 6;
        int scrollBarH = height - (listY - y) - 10;
        // Never shorter than 20 pixels, so a long list still has a thumb large enough to see.
        int thumbH = Math.max(20, scrollBarH * visibleItems / totalItems);
        int maxScroll = totalItems - visibleItems;
        // Multiplying before dividing keeps integer precision, and Math.max(1, ...) guards the
        // division when maxScroll is 0.
        int thumbY = listY + (scrollBarH - thumbH) * scrollOffset / Math.max(1, maxScroll);

        gfx.m_280509_(scrollBarX, listY, scrollBarX + 4, listY + scrollBarH, 0x40FFFFFF);
        gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbH, 0x80FFFFFF);
    }

    private void renderDetailsDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Repeats the caller's check so the method cannot read fields of a null selection.
        if (selectedListing == null) return;

        int dialogW = 220;
        // 140 tall: the session or test button row sits at dialogY+94 and the bottom row at
        // dialogY+116, matching handleDetailsDialogClick.
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Overlay
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);

        // Dialog background
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);

        // Border
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);

        // Title
        gfx.m_280137_(font, "Your Listing", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);

        // Icon
        int iconX = dialogX + 10;
        int iconY = dialogY + 26;
        if (!selectedListing.iconStack.m_41619_()) {
            gfx.m_280480_(selectedListing.iconStack, iconX, iconY);
        }

        // Name
        gfx.m_280056_(font, selectedListing.name, iconX + 22, iconY + 4, 0xFFFFFFFF, false);

        // Description
        if (!selectedListing.description.isEmpty()) {
            // An empty description skips this line and leaves the gap above the time line empty.
            gfx.m_280056_(font, selectedListing.description, dialogX + 10, dialogY + 48, 0xFFE6E6E6, false);
        }

        // Time
        String timeStr = formatTimeRemaining(selectedListing.remainingTimeMs);
        // Same one-minute red threshold as the timer in the list rows.
        int timeColor = selectedListing.remainingTimeMs < 60000 ? 0xFFF44336 : 0xFFAAAAAA;
        gfx.m_280056_(font, "Time: " + timeStr, dialogX + 10, dialogY + 64, timeColor, false);

        // Status and buttons
        if (selectedListing.isLocked) {
            // In session - show session info
            gfx.m_280056_(font, "Status: In Session", dialogX + 10, dialogY + 80, 0xFF4CAF50, false);
            // The two session buttons are 95 wide, covering 10 to 105 and 115 to 210 across the
            // panel.
            int btnY = dialogY + dialogH - 46;
            // View Session button
            renderDialogButton(gfx, "Open Session", dialogX + 10, btnY, 95, 16, mouseX, mouseY);
            // Kick button
            renderDialogButton(gfx, "Kick Buyer", dialogX + dialogW - 105, btnY, 95, 16, mouseX, mouseY);
        } else {
            // Waiting for buyer
            gfx.m_280056_(font, "Status: Waiting for buyer", dialogX + 10, dialogY + 80, 0xFFAAAAAA, false);

            // TEST BUTTON - for development testing
            int testBtnY = dialogY + dialogH - 46;
            // The test button is 130 wide, covering 10 to 140 across the panel; the click handler
            // tests that range only while the listing is not locked.
            renderTestButton(gfx, "[TEST] Open Session UI", dialogX + 10, testBtnY, 130, 16, mouseX, mouseY);
        }

        // Bottom buttons
        int btnY = dialogY + dialogH - 24;
        // Close covers 10 to 70 and Cancel Listing covers 120 to 210, shown in both listing
        // states.
        renderDialogButton(gfx, "Close", dialogX + 10, btnY, 60, 16, mouseX, mouseY);
        renderDialogButton(gfx, "Cancel Listing", dialogX + dialogW - 100, btnY, 90, 16, mouseX, mouseY);
    }

    /**
     * Zero or negative time reads "Expired". Otherwise minutes and seconds are truncated, and
     * 90500 ms gives "1:30 remaining".
     */
    private String formatTimeRemaining(long ms) {
        if (ms <= 0) return "Expired";
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        // Minutes are not folded into hours: 3725000 ms is 3725 s and prints "62:05 remaining".
        return String.format("%d:%02d remaining", minutes, seconds);
    }

    /**
     * Routes the click by state: an open dialog's handler first, then the Create button, then the
     * visible rows. Returns false only when no button or row was hit.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.info("[TRADE_UI] mouseClicked at ({}, {}) button={} showCreateDialog={} showDetailsDialog={}",
                mouseX, mouseY, button, showCreateDialog, showDetailsDialog);

        // Modal dialogs take priority
        if (showCreateDialog) {
            // The handler's result is only logged. Every click is consumed while the form is open,
            // including clicks outside the panel.
            boolean handled = handleCreateDialogClick(mouseX, mouseY, button);
            LOGGER.info("[TRADE_UI] Modal click handled={}", handled);
            return true; // Consume all clicks when modal is open
        }

        if (showDetailsDialog) {
            boolean handled = handleDetailsDialogClick(mouseX, mouseY, button);
            LOGGER.info("[TRADE_UI] Details dialog click handled={}", handled);
            return true;
        }

        // Create button
        int createBtnW = 80;
        // Must equal the Create button bounds drawn in renderContent.
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;
        if (mouseX >= createBtnX && mouseX < createBtnX + createBtnW
                && mouseY >= createBtnY && mouseY < createBtnY + createBtnH) {
            LOGGER.info("[TRADE_UI] Create button clicked - opening dialog");
            // Opening the form discards any earlier draft: both text fields, the icon and the
            // focus are reset.
            showCreateDialog = true;
            listingName = "";
            listingDescription = "";
            selectedIcon = ItemStack.f_41583_;
            focusedField = "name";
            return true;
        }

        // Listing clicks
        int listY = y + 14 + 6;
        // Same row count and start as renderContent, so the slots tested here are the slots drawn
        // there.
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        LOGGER.info("[TRADE_UI] Checking listing clicks: listY={} maxVisible={} listings.size={}",
                listY, maxVisible, listings.size());

        // Walks the visible slots with the same scrollOffset mapping as the render loop.
        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= listings.size()) break;

            TradeListingEntry listing = listings.get(displayIndex);
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);

            int rowX = x + 4;
            int rowW = width - 8;
            int rowH = LISTING_HEIGHT;

            // Check row hit first
            if (mouseX >= rowX && mouseX < rowX + rowW
                    && mouseY >= entryY && mouseY < entryY + rowH) {
                LOGGER.info("[TRADE_UI] Click on listing row: name='{}' isOwner={}",
                        listing.name, listing.listerId.equals(player.m_20148_()));

                // Check join button for non-owners
                if (!listing.listerId.equals(player.m_20148_())) {
                    // Same bounds as the drawn join button. The lock and slot badges have no hit
                    // box, so a click on them falls through to selection below.
                    int btnW = 50;
                    int btnX = rowX + rowW - btnW - 4;
                    int btnY = entryY + 4;
                    int btnH = rowH - 8;

                    LOGGER.info("[TRADE_UI] Join btn bounds: x={}-{} y={}-{}, click at ({},{})",
                            btnX, btnX + btnW, btnY, btnY + btnH, (int) mouseX, (int) mouseY);

                    if (mouseX >= btnX && mouseX < btnX + btnW
                            && mouseY >= btnY && mouseY < btnY + btnH) {
                        // Check if listing is locked or buyer is banned
                        if (listing.isBanned) {
                            // A banned or locked listing swallows the click without sending a
                            // request and without selecting the row.
                            LOGGER.info("[TRADE_UI] Cannot join - player is banned from this listing");
                            return true;
                        }
                        if (listing.isLocked) {
                            LOGGER.info("[TRADE_UI] Cannot join - listing is locked (in session)");
                            return true;
                        }

                        // Nothing local changes here; the row keeps its look until a new list
                        // arrives through updateListings.
                        LOGGER.info("[TRADE_UI] Join button clicked for listing {}", listing.listingId);
                        // Send join packet to server
                        com.example.examplemod.network.NetworkHandler.sendToServer(
                                new com.example.examplemod.trade.network.JoinTradeListingC2S(listing.listingId));
                        LOGGER.info("Join listing: {}", listing.listingId);
                        return true;
                    }
                } else {
                    // Check cancel button for owner
                    int cancelBtnW = 60;
                    // Same bounds as the owner's drawn cancel button, 60 wide at the row's right
                    // edge.
                    int cancelBtnX = rowX + rowW - cancelBtnW - 4;
                    int cancelBtnY = entryY + 4;
                    int cancelBtnH = rowH - 8;

                    LOGGER.info("[TRADE_UI] Cancel btn bounds: x={}-{} y={}-{}, click at ({},{})",
                            cancelBtnX, cancelBtnX + cancelBtnW, cancelBtnY, cancelBtnY + cancelBtnH,
                            (int) mouseX, (int) mouseY);

                    if (mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW
                            && mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH) {
                        // The row stays visible after sending until a refreshed list leaves it
                        // out.
                        LOGGER.info("[TRADE_UI] Cancel button clicked for listing {}", listing.listingId);
                        // Send cancel packet to server
                        com.example.examplemod.network.NetworkHandler.sendToServer(
                                new com.example.examplemod.trade.network.CancelTradeListingC2S(listing.listingId));
                        LOGGER.info("Cancel listing: {}", listing.listingId);
                        return true;
                    }
                }
                // Reached when the row was hit but none of its buttons were, including join clicks
                // that missed the button bounds.
                LOGGER.info("[TRADE_UI] Listing selected: {}", listing.name);
                selectedListing = listing;

                // If owner, open details dialog so they can kick if needed
                if (listing.listerId.equals(player.m_20148_())) {
                    // Only the owner gets the details dialog. For others, selection just
                    // highlights the row.
                    showDetailsDialog = true;
                    LOGGER.info("[TRADE_UI] Opening details dialog for own listing");
                }
                return true;
            }
        }

        // No control or row matched, so the click is left unhandled here.
        return false;
    }

    /**
     * Tests the controls in a fixed order: the two fields, the icon box, Cancel, then Create. It
     * returns true on every path, so clicks are consumed anywhere while the form is open.
     */
    private boolean handleCreateDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 220;
        int dialogH = 160;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        LOGGER.info("[TRADE_UI] Dialog click at ({}, {}) dialogBounds=({},{} {}x{})",
                mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);

        // Name field - use exact same coordinates as render (dialogX + 60, dialogY + 26)
        if (mouseX >= dialogX + 60 && mouseX < dialogX + 210
                && mouseY >= dialogY + 26 && mouseY < dialogY + 40) {
            // The name box spans 60 to 210 and 26 to 40, the position plus the size passed to
            // renderInputField.
            focusedField = "name";
            LOGGER.info("[TRADE_UI] Name field focused");
            return true;
        }

        // Description field - use exact same coordinates as render
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 210
                && mouseY >= dialogY + 64 && mouseY < dialogY + 78) {
            focusedField = "desc";
            LOGGER.info("[TRADE_UI] Description field focused");
            return true;
        }

        // Icon selection - click icon box with carried item
        int iconBoxX = dialogX + 10;
        int iconBoxY = dialogY + 102;
        // The same 20-pixel square the render method draws.
        if (mouseX >= iconBoxX && mouseX < iconBoxX + 20
                && mouseY >= iconBoxY && mouseY < iconBoxY + 20) {
            // Capture item carried by cursor
            ItemStack carried = player.f_36096_.m_142621_();
            LOGGER.info("[TRADE_UI] Icon box clicked - carried stack: {}",
                    carried.m_41619_() ? "EMPTY" : carried.m_41720_().toString());
            // A non-empty carried stack replaces the icon. An empty cursor clears an existing
            // icon, and with no icon set it changes nothing.
            if (!carried.m_41619_()) {
                selectedIcon = carried.m_255036_(1);
                LOGGER.info("[TRADE_UI] Icon captured: {}", selectedIcon.m_41720_());
            } else if (!selectedIcon.m_41619_()) {
                // Clear icon if nothing in cursor
                selectedIcon = ItemStack.f_41583_;
                LOGGER.info("[TRADE_UI] Icon cleared");
            }
            return true;
        }

        // Cancel button
        int btnY = dialogY + dialogH - 24;
        // Closing keeps the typed text, but the next press of the Create button clears it.
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 70
                && mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Cancel button clicked - closing dialog");
            showCreateDialog = false;
            return true;
        }

        // Create button
        if (mouseX >= dialogX + dialogW - 70 && mouseX < dialogX + dialogW - 10
                && mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Create button clicked - name='{}' desc='{}' icon={}",
                    listingName, listingDescription,
                    selectedIcon.m_41619_() ? "NONE" : selectedIcon.m_41720_());
            // A name that is empty or only whitespace sends nothing and leaves the form open;
            // keyPressed applies the same rule to Enter.
            if (!listingName.isBlank()) {
                // Send to server via network
                com.example.examplemod.network.NetworkHandler.sendToServer(
                        new com.example.examplemod.trade.network.CreateTradeListingC2S(
                                listingName, listingDescription, selectedIcon));
                LOGGER.info("Create listing: {} - {}", listingName, listingDescription);
                showCreateDialog = false;
            }
            return true;
        }

        // Clicks on no control, including those outside the panel, are swallowed so they cannot
        // reach the list behind it.
        return true; // Consume click
    }

    /**
     * Buttons depend on isLocked: Open Session and Kick Buyer when locked, the test button
     * otherwise, with Close and Cancel Listing in both states. Every path returns true.
     */
    private boolean handleDetailsDialogClick(double mouseX, double mouseY, int button) {
        // With no selection there is nothing to show, so the flag is cleared and the list returns
        // on the next frame.
        if (selectedListing == null) {
            showDetailsDialog = false;
            return true;
        }

        int dialogW = 220;
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        LOGGER.info("[TRADE_UI] Details dialog click at ({}, {}) dialogBounds=({},{} {}x{})",
                mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);

        // Buttons
        if (selectedListing.isLocked) {
            // In session - handle session buttons
            int sessionBtnY = dialogY + dialogH - 46;

            // Open Session button
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 105
                    && mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                LOGGER.info("[TRADE_UI] Open Session button clicked");
                // Open session screen if in a session
                if (com.example.examplemod.client.TradeSessionClientCache.isInSession()) {
                    showDetailsDialog = false;
                    com.example.examplemod.client.TradeSessionClientCache.forceOpenScreen();
                } else {
                    LOGGER.warn("[TRADE_UI] Not in a session - cannot open session screen");
                }
                return true;
            }

            // Kick Buyer button
            if (mouseX >= dialogX + dialogW - 105 && mouseX < dialogX + dialogW - 10
                    && mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                LOGGER.info("[TRADE_UI] Kick Buyer button clicked");
                // The kick request uses the session id from TradeSessionClientCache, not the
                // selected listing's id. With no cached session nothing is sent and the dialog
                // stays open.
                com.example.examplemod.trade.network.SyncTradeSessionS2C.SessionData session =
                        com.example.examplemod.client.TradeSessionClientCache.getCurrentSession();
                if (session != null) {
                    com.example.examplemod.network.NetworkHandler.sendToServer(
                            new com.example.examplemod.trade.network.KickBuyerFromTradeC2S(session.sessionId));
                    showDetailsDialog = false;
                }
                return true;
            }
        } else {
            // TEST BUTTON - Open TradeSessionScreen
            int testBtnY = dialogY + dialogH - 46;
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 140
                    && mouseY >= testBtnY && mouseY < testBtnY + 16) {
                LOGGER.info("[TRADE_UI] TEST: Opening TradeSessionScreen for testing");
                showDetailsDialog = false;
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                // The flag is cleared before switching screens, so returning to this tab shows the
                // list rather than the dialog.
                mc.m_91152_(new com.example.examplemod.trade.gui.TradeSessionScreen(mc.f_91074_));
                return true;
            }
        }

        // Close button
        int btnY = dialogY + dialogH - 24;
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 70
                && mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Close button clicked");
            showDetailsDialog = false;
            return true;
        }

        // Cancel Listing button
        if (mouseX >= dialogX + dialogW - 100 && mouseX < dialogX + dialogW - 10
                && mouseY >= btnY && mouseY < btnY + 16) {
            LOGGER.info("[TRADE_UI] Cancel Listing button clicked");
            // Cancels by the selected listing's id and closes the dialog. selectedListing stays
            // set, so the row stays highlighted until a refresh drops it.
            com.example.examplemod.network.NetworkHandler.sendToServer(
                    new com.example.examplemod.trade.network.CancelTradeListingC2S(selectedListing.listingId));
            showDetailsDialog = false;
            return true;
        }

        // Clicks elsewhere in or around the panel are consumed without effect.
        return true;
    }

    /**
     * Key handling exists only for the create form. Backspace, Tab, Escape and Enter are handled,
     * and every other key is consumed while the form is open.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        LOGGER.info("[TRADE_UI] keyPressed code={} showCreateDialog={} focusedField={}",
                keyCode, showCreateDialog, focusedField);

        // The details dialog takes no keys, so they pass on with false.
        if (!showCreateDialog) return false;

        // Backspace
        if (keyCode == 259) {
            // Removes the last character of the focused field; an empty field is left as is, and
            // the key is still consumed.
            if ("name".equals(focusedField) && !listingName.isEmpty()) {
                listingName = listingName.substring(0, listingName.length() - 1);
                LOGGER.info("[TRADE_UI] Backspace in name field, new value='{}'", listingName);
            } else if ("desc".equals(focusedField) && !listingDescription.isEmpty()) {
                listingDescription = listingDescription.substring(0, listingDescription.length() - 1);
                LOGGER.info("[TRADE_UI] Backspace in desc field, new value='{}'", listingDescription);
            }
            return true;
        }

        // Tab - switch field
        if (keyCode == 258) {
            // Toggles between the two fields; any value other than "name" leads back to "name".
            focusedField = "name".equals(focusedField) ? "desc" : "name";
            LOGGER.info("[TRADE_UI] Tab pressed, now focused on '{}'", focusedField);
            return true;
        }

        // Escape - close
        if (keyCode == 256) {
            LOGGER.info("[TRADE_UI] Escape pressed - closing dialog");
            // Closes without clearing the fields, as the Cancel button does.
            showCreateDialog = false;
            return true;
        }

        // Enter - create
        if (keyCode == 257) {
            // Same blank-name rule and request as the Create button in handleCreateDialogClick.
            if (!listingName.isBlank()) {
                LOGGER.info("[TRADE_UI] Enter pressed - creating listing '{}'", listingName);
                // Send to server
                com.example.examplemod.network.NetworkHandler.sendToServer(
                        new com.example.examplemod.trade.network.CreateTradeListingC2S(
                                listingName, listingDescription, selectedIcon));
                showCreateDialog = false;
            } else {
                LOGGER.info("[TRADE_UI] Enter pressed but name is blank - ignoring");
            }
            return true;
        }

        // Other keys are swallowed while the form is open.
        return true;
    }

    /**
     * Appends accepted characters to the focused field, and consumes every character while the
     * form is open, even those it drops.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        LOGGER.info("[TRADE_UI] charTyped char='{}' (code={}) showCreateDialog={} focusedField={}",
                codePoint, (int) codePoint, showCreateDialog, focusedField);

        if (!showCreateDialog) return false;

        // Character.isLetterOrDigit accepts letters and digits from any script, not just ASCII;
        // besides those, only the listed punctuation and space pass.
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' '
                || codePoint == '-' || codePoint == '_' || codePoint == '!'
                || codePoint == '.' || codePoint == ',' || codePoint == '?'
                || codePoint == '\'' || codePoint == ':') {
            // Limits count Java chars: a name of 32 chars ignores further input, and the
            // description stops at 128.
            if ("name".equals(focusedField) && listingName.length() < 32) {
                listingName += codePoint;
                LOGGER.info("[TRADE_UI] Typed in name field, new value='{}'", listingName);
            } else if ("desc".equals(focusedField) && listingDescription.length() < 128) {
                listingDescription += codePoint;
                LOGGER.info("[TRADE_UI] Typed in desc field, new value='{}'", listingDescription);
            }
            return true;
        }

        // Rejected characters are swallowed rather than passed on.
        return true; // Consume the character
    }

    // ==================== DATA CLASS ====================

    /**
     * Client-side representation of a trade listing for GUI display.
     */
    public static class TradeListingEntry {
        /**
         * Public mutable fields, read directly by the rendering and click code; listingId is the
         * key for selection and for every request built from a row.
         */
        public UUID listingId;
        public UUID listerId;
        public String listerName;
        public String name;
        public String description;
        public ItemStack iconStack;
        public long remainingTimeMs;
        public boolean isLocked;           // True if buyer has joined
        public boolean isBanned;           // True if current player is banned from this listing
        /**
         * Read only when isBanned is true, to label the join button with formatBanTime.
         */
        public long banRemainingMs;        // Time remaining on ban (if banned)

        public TradeListingEntry(UUID listingId, UUID listerId, String listerName,
                String name, String description, ItemStack iconStack, long remainingTimeMs) {
            // The short form produces an unlocked, unbanned entry with no ban time.
            this(listingId, listerId, listerName, name, description, iconStack, remainingTimeMs, false, false, 0);
        }

        public TradeListingEntry(UUID listingId, UUID listerId, String listerName,
                String name, String description, ItemStack iconStack, long remainingTimeMs,
                boolean isLocked, boolean isBanned, long banRemainingMs) {
            this.listingId = listingId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.name = name;
            this.description = description;
            this.iconStack = iconStack;
            this.remainingTimeMs = remainingTimeMs;
            this.isLocked = isLocked;
            this.isBanned = isBanned;
            this.banRemainingMs = banRemainingMs;
        }
    }

    /**
     * Scrolls whole rows, as the other tabs do: scrollOffset is the first listing shown, kept
     * between 0 and the number of listings less the rows that fit.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // The 20 here equals listY - y in renderContent, so this row count matches the drawn one.
        int maxVisible = (height - 20 - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        if (listings.size() > maxVisible) {
            // Each step moves one row, with positive delta moving toward the top. With 10 listings
            // and 4 visible the offset stays within 0 to 6, so delta -3.0 from offset 5 stops at
            // 6. The int cast truncates, so a delta of 0.5 moves nothing.
            scrollOffset = Math.max(0, Math.min(listings.size() - maxVisible, scrollOffset - (int) delta));
            return true;
        }
        return false;
    }
}
