/*
 * Draws the player's market transactions as a scrollable list of rows from the client-side collect
 * cache, and turns clicks on a row's Collect button into collect requests to the server. The cache
 * only has entries once a reply to RequestCollectDataC2S has been received, so the tab sends that
 * request once, either when it is activated or on its first render, guarded by
 * hasRequestedCollectData. Rendering and click handling each work out the same row positions from
 * scrollOffset and the same button box, so a click lands on the button that was drawn only while
 * both keep identical layout numbers. Each row is classed as a purchase or a sale by comparing the
 * stored buyer and seller UUIDs with the local player's UUID.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.SyncCollectDataS2C;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Collect tab شامل purchases (بيانات من الشراء) و sales (بيانات من البيع)
 * Shows all transactions in a mailbox-like interface with ability to collect earnings/items
 */
public class CollectTab extends MarketScreenTab {
    /**
     * Compared against each entry's buyer and seller UUIDs; only when it is a LocalPlayer is the
     * data request sent.
     */
    private final Player player;
    /**
     * Row pitch in pixels, fitting text lines at offsets 2 to 4, 14 and 24 plus a one-pixel gap;
     * it is also the divisor for how many rows fit.
     */
    private static final int ITEM_HEIGHT = 36;
    /**
     * Index of the first cache entry shown; only mouseScrolled changes it, and a newly built tab
     * starts again at 0.
     */
    private int scrollOffset = 0;
    /**
     * Set on the first request so later activations and frames don't resend; a fresh CollectTab
     * starts with it false again.
     */
    private boolean hasRequestedCollectData = false;

    public CollectTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }

    @Override
    public void onTabActivated() {
        // The instanceof check means the request goes out only for the client's own player.
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            NetworkHandler.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request collect data if not done
        if (!hasRequestedCollectData && player instanceof LocalPlayer) {
            // Fallback for a tab rendered without onTabActivated having run; the shared flag means
            // at most one of the two paths sends.
            NetworkHandler.sendToServer(new RequestCollectDataC2S());
            hasRequestedCollectData = true;
        }

        // Title
        String title = "Mailbox - Purchases & Sales";
        gfx.m_280056_(font, title, x + 4, y + 4, 0xFFFFFFFF, false);

        // Get purchases from client cache
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();

        // An empty cache covers both "no transactions" and "no reply yet"; the list code is
        // skipped entirely.
        if (purchasesList.isEmpty()) {
            gfx.m_280056_(font, "No transactions yet", x + 6, y + HEADER_HEIGHT + 10, 0xFFaaaaaa, false);
            return;
        }

        // List area
        int listStartY = y + HEADER_HEIGHT + 8;
        // Rows that fit below the header with an 8-pixel bottom margin; e.g. height 200 with a
        // HEADER_HEIGHT of 20 gives (200 - 28 - 8) / 36 = 4 rows.
        int maxVisibleItems = ((height - (listStartY - y) - 8) / ITEM_HEIGHT);

        // i is the on-screen slot and displayIndex the cache index; e.g. 6 entries, 4 slots and
        // offset 3 draw entries 3 to 5, and the break stops the loop at the list end.
        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= purchasesList.size()) break;

            CompoundTag purchaseTag = purchasesList.m_128728_(displayIndex);
            int itemY = listStartY + (i * ITEM_HEIGHT);

            // Render purchase row
            renderPurchaseRow(gfx, purchaseTag, itemY, mouseX, mouseY);
        }
    }

    private void renderPurchaseRow(GuiGraphics gfx, CompoundTag purchaseTag, int itemY, int mouseX, int mouseY) {
        // Both flags come from UUID equality, so an entry where the player is neither buyer nor
        // seller gets the default colour and the SOLD label.
        boolean isBuyer = purchaseTag.m_128342_("buyer").equals(player.m_20148_());
        boolean isSeller = purchaseTag.m_128342_("seller").equals(player.m_20148_());
        // collected tracks the buyer's side and sellerCollected the seller's, so each side is
        // marked on its own.
        boolean buyerCollected = purchaseTag.m_128471_("collected");
        boolean sellerCollected = purchaseTag.m_128471_("sellerCollected");

        // Color coding for row
        int rowColor = 0xFF2A3038; // default
        if (isBuyer) {
            rowColor = 0xFF1A2A3A; // blue for buy
        } else if (isSeller) {
            rowColor = 0xFF2A3A1A; // green for sell
        }

        // Row background with hover effect
        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        // The role colour only shows under the cursor; all rows that aren't hovered share the same
        // neutral background.
        if (isHovered) {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, rowColor);
        } else {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT - 1, 0xFF1F1F1F);
        }

        // Extract data
        String itemId = purchaseTag.m_128461_("itemId");
        long quantity = purchaseTag.m_128454_("quantity");
        long totalPrice = purchaseTag.m_128454_("totalPrice");

        // Format item name
        String itemName = formatItemName(itemId);
        // Names longer than 20 characters are cut to 17 plus "...", keeping the result at 20
        // characters.
        if (itemName.length() > 20) {
            itemName = itemName.substring(0, 17) + "...";
        }

        // Type label (PURCHASE/SOLD)
        String tag = isBuyer ? "PURCHASE" : "SOLD";
        int tagColor = isBuyer ? 0xFF6BA3FF : 0xFF6BFF6B; // blue for purchase, green for sale

        int textX = x + 10;
        gfx.m_280056_(font, tag, textX, itemY + 2, tagColor, false);
        gfx.m_280056_(font, itemName, textX + 65, itemY + 4, 0xFFFFFFFF, false);

        // Amount info
        gfx.m_280056_(font, "Qty: " + quantity, textX + 65, itemY + 14, 0xFFE6E6E6, false);
        if (isBuyer) {
            gfx.m_280056_(font, "Paid: " + totalPrice + " 💰", textX + 65, itemY + 24, 0xFF6BA3FF, false);
        } else {
            gfx.m_280056_(font, "Earned: " + totalPrice + " 💰", textX + 65, itemY + 24, 0xFF6BFF6B, false);
        }

        // Collect button (if not already collected)
        int buttonX = x + width - 75;
        int buttonY = itemY + 8;
        int buttonW = 65;
        int buttonH = 20;

        // The button is anchored 75 pixels in from the right edge and 8 pixels down in the row;
        // mouseClicked repeats these numbers for its hit test.
        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH;
        // A row counts as done only when every role the player holds has been collected; if the
        // player is neither buyer nor seller, both terms are true and the row shows [DONE].
        boolean isCollected = (!isBuyer || buyerCollected) && (!isSeller || sellerCollected);

        if (isCollected) {
            // Already collected
            gfx.m_280056_(font, "[DONE]", buttonX, buttonY + 3, 0xFF00AA00, false);
        } else {
            // Show collect button
            int buttonBg = buttonHovered ? 0xFF3D5A3D : 0xFF2A4A2A;
            gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonBg);
            gfx.m_280137_(font, "Collect", buttonX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);
            // Store data for click detection
            purchaseTag.m_128405_("buttonX", buttonX);
            purchaseTag.m_128405_("buttonY", buttonY);
            purchaseTag.m_128405_("buttonW", buttonW);
            purchaseTag.m_128405_("buttonH", buttonH);
        }
    }

    private String formatItemName(String itemId) {
        // Drops a namespace prefix and capitalises the first letter, so minecraft:iron_ingot
        // becomes "Iron ingot"; an empty remainder makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(":") + 1);
        }
        return itemId.substring(0, 1).toUpperCase() + itemId.substring(1).replace("_", " ");
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        // Visible rows here match renderContent, 30 pixels of height free. The offset is clamped to
        // 0..(size - visible), so 10 entries with 4 visible allow offsets 0 to 6.
        int maxVisibleItems = ((height - 30) / ITEM_HEIGHT);

        // Wheel up gives a positive delta and lowers the offset; when every entry already fits,
        // false lets the event pass through.
        if (purchasesList.size() > maxVisibleItems) {
            scrollOffset = Math.max(0, Math.min(purchasesList.size() - maxVisibleItems, scrollOffset - (int) delta));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary mouse button (0) can collect.
        if (button != 0) return false;

        ListTag purchasesList = SyncCollectDataS2C.ClientCollectDataCache.getPurchases();
        int listStartY = y + HEADER_HEIGHT + 8;
        // Uses the same slot count and offset mapping as renderContent, so the loop visits exactly
        // the rows currently on screen.
        int maxVisibleItems = ((height - (listStartY - y) - 8) / ITEM_HEIGHT);

        for (int i = 0; i < Math.min(purchasesList.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= purchasesList.size()) break;

            CompoundTag purchaseTag = purchasesList.m_128728_(displayIndex);
            int itemY = listStartY + (i * ITEM_HEIGHT);

            // Check if click is on collect button
            boolean buyerCollected = purchaseTag.m_128471_("collected");
            boolean sellerCollected = purchaseTag.m_128471_("sellerCollected");
            boolean isBuyer = purchaseTag.m_128342_("buyer").equals(player.m_20148_());
            boolean isSeller = purchaseTag.m_128342_("seller").equals(player.m_20148_());

            // Determine if we should show the button
            boolean shouldShowCollect = false;
            // An uncollected buyer side takes precedence; the seller side is checked only when it
            // isn't.
            if (isBuyer && !buyerCollected) {
                shouldShowCollect = true;
            } else if (isSeller && !sellerCollected) {
                shouldShowCollect = true;
            }

            if (shouldShowCollect) {
                int buttonX = x + width - 75;
                int buttonY = itemY + 8;
                int buttonW = 65;
                int buttonH = 20;

                if (mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH) {
                    // Collect button clicked!
                    String purchaseId = purchaseTag.m_128461_("purchaseId");

                    // Each packet carries only the entry's purchaseId string, read from the tag.
                    if (isBuyer && !buyerCollected) {
                        // Collect purchased item
                        NetworkHandler.sendToServer(new CollectPurchaseC2S(purchaseId));
                    } else if (isSeller) {
                        // Collect sale earnings
                        NetworkHandler.sendToServer(new CollectSalesC2S(purchaseId));
                    }
                    // The click is consumed after sending; nothing here marks the entry collected
                    // locally, so the row keeps its button until the cache changes.
                    return true;
                }
            }
        }

        // A miss returns false so that CustomMarketScreen falls back to its own widgets, such as
        // the tab buttons.
        return false;
    }
}
