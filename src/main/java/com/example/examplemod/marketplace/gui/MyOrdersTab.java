/*
 * Client-side marketplace tab that lists the player's own orders from a client cache and lets the
 * player withdraw them after a confirmation dialog. Orders with the same item id, price per unit
 * and quantity are merged into one row. renderContent sends a single order request per activation,
 * then rebuilds the groups from the cache every frame and draws rows, a scroll bar and, last, the
 * dialog. mouseScrolled and mouseClicked each rebuild the same grouping on their own, so their row
 * indices match the drawn rows only while the cache is unchanged. A row click stores the chosen
 * group; Confirm sends one unlist message per order in it and clears the request flag so the next
 * frame asks again.
 */
package com.example.examplemod.marketplace.gui;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * My Orders tab - View and manage your player's marketplace orders
 * Shows all orders you've created in the marketplace
 *
 * Features:
 * - Display active orders, grouping identical ones
 * - Scrollable order list
 * - Unlist (cancel) orders with click
 * - Confirmation prompt before canceling
 * - Order info: item, price, quantity
 */
public class MyOrdersTab extends MarketScreenTab {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used only to check that the tab runs for the local client player before it sends the order
     * request.
     */
    private final Player player;
    /**
     * Cleared by onTabActivated and after a confirmed unlist, so the next render sends a fresh
     * request to the server.
     */
    private boolean hasRequestedMyOrders = false;

    /**
     * Pixel height of one row; used both to place rows and to work out how many rows fit.
     */
    private static final int ITEM_HEIGHT = 32;
    private static final int ITEM_ICON_SIZE = 16;

    /**
     * Index of the first group drawn; renderContent and mouseScrolled both keep it between zero
     * and the number of groups that cannot fit.
     */
    private int scrollOffset = 0;
    /**
     * The dialog counts as open only while this is true and selectedOrder is non-null; rendering
     * and click routing both test the pair.
     */
    private boolean showCancelDialog = false;
    /**
     * The first order of the group whose button was clicked; the dialog reads its item id, and
     * Confirm reads its order id when the group has one order.
     */
    private CompoundTag selectedOrder = null;
    /**
     * Index into the current group list at click time; the dialog uses it to look up the order
     * count, so it is bounds-checked because the list may have changed since.
     */
    private int selectedOrderIndex = -1;
    // The group whose button opened the dialog; Confirm unlists its orders.
    private ConsolidatedOrder selectedConsolidatedOrder = null;

    // Consolidated list of orders grouped by item+price+quantity
    private List<ConsolidatedOrder> consolidatedOrders = new java.util.ArrayList<>();

    public MyOrdersTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }

    /**
     * Resets the request flag and scroll position, so reopening the tab fetches orders again and
     * starts at the top of the list.
     */
    @Override
    public void onTabActivated() {
        hasRequestedMyOrders = false;
        scrollOffset = 0;
    }

    /**
     * Draws the whole tab each frame: header with counts, the grouped rows in the visible window,
     * a scroll bar if needed and the confirmation overlay on top.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request my orders on first render
        if (!hasRequestedMyOrders && player instanceof net.minecraft.client.player.LocalPlayer) {
            // Sent at most once until the flag is cleared; the rows below come from whatever the
            // cache currently holds, so they may be empty or stale until the cache is refreshed.
            com.example.examplemod.network.NetworkHandler.sendToServer(
                new com.example.examplemod.network.RequestMyOrdersC2S()
            );
            hasRequestedMyOrders = true;
        }

        // Draw header with order count
        gfx.m_280056_(font, "Your Active Orders", x + 4, y + 4, 0xFFFFFFFF, false);

        // Get cached my orders
        ListTag rawOrdersList = com.example.examplemod.network.SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();

        // Consolidate orders by item+price+quantity combination
        java.util.Map<String, ConsolidatedOrder> consolidatedMap = new java.util.LinkedHashMap<>();

        // Groups orders by "itemId@pricexquantity". For example, two orders of minecraft:diamond
        // at 10 for 5 and one at 10 for 3 give keys "minecraft:diamond@10x5" (twice) and
        // "minecraft:diamond@10x3", so two rows, the first holding two orders. Filled quantity is
        // not in the key, so orders with different fill progress can share a group. The
        // LinkedHashMap keeps groups in the order their first order appears in the cache.
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");

            // Create consolidation key: itemId + pricePerUnit + quantity
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;

            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }

        // Convert to list
        this.consolidatedOrders = new java.util.ArrayList<>(consolidatedMap.values());
        // The count shows raw orders out of a fixed 20; if grouping merged any, the number of rows
        // is appended, e.g. 5 orders in 3 groups gives "(5/20) [3 shown]".
        int individualListings = rawOrdersList.size();
        int consolidatedListings = consolidatedOrders.size();
        int totalSlots = 20;

        // Draw order count (showing individual listings, not consolidated)
        String countText = "(" + individualListings + "/" + totalSlots + ")";
        if (individualListings != consolidatedListings) {
            countText += " [" + consolidatedListings + " shown]";
        }

        // The count text starts 8 pixels after the measured width of the header string, so it
        // follows the header whatever the font.
        int countX = x + 4 + font.m_92895_("Your Active Orders") + 8;
        gfx.m_280056_(font, countText, countX, y + 4, 0xFFE6E6E6, false);

        // Returning here also skips the scroll clamp and the dialog drawing, so with no cached
        // orders only the empty message is drawn.
        if (consolidatedOrders.isEmpty()) {
            // Draw empty state message
            gfx.m_280056_(font, "No active listings", x + 6, y + HEADER_HEIGHT + 10, 0xFFAAAAAA, false);
            return;
        }

        // Calculate visible item range
        int listStartY = y + HEADER_HEIGHT + 8;
        // Rows that fit in the space below the list start, less an 8 pixel bottom margin, rounded
        // down; for example 100 free pixels gives 100 / 32 = 3 rows.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;
        // A list that shrank since the last scroll pulls the offset back, so no group stays hidden.
        scrollOffset = Math.max(0, Math.min(scrollOffset, consolidatedOrders.size() - maxVisibleItems));

        // Draw consolidated order items
        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            // Row i on screen shows group i + scrollOffset; the break stops once the list runs out
            // before the window is full.
            int displayIndex = i + scrollOffset;
            if (displayIndex >= consolidatedOrders.size()) break;

            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            // Vertical position comes from the on-screen slot i, not the group index, so the first
            // visible group is always drawn at the top.
            int itemY = listStartY + i * ITEM_HEIGHT;

            renderConsolidatedOrderRow(gfx, consolidatedOrder, itemY, mouseX, mouseY, displayIndex);
        }

        // Draw scroll indicator if needed
        if (consolidatedOrders.size() > maxVisibleItems) {
            // Drawn only when there are more groups than rows that fit, which also keeps the thumb
            // formula's divisor above zero.
            renderScrollIndicator(gfx, consolidatedOrders.size(), maxVisibleItems, listStartY);
        }

        // Render cancel dialog
        if (showCancelDialog && selectedOrder != null) {
            // Drawn after the rows so the dim overlay and dialog cover them.
            renderCancelDialog(gfx, mouseX, mouseY);
        }
    }

    /**
     * Draws one order as a row: icon from the item registry, truncated name, first modifier line,
     * remaining and total quantity, price and an outlined "Unlist" button, with a tooltip when
     * hovering left of the button.
     */
    private void renderOrderRow(GuiGraphics gfx, CompoundTag orderTag, int itemY, int mouseX, int mouseY, int orderIndex) {
        // Draw row background (highlight on hover)
        boolean isHovered = mouseX >= x && mouseX < x + width && mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        if (isHovered) {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }

        // Get order data
        String itemId = orderTag.m_128461_("itemId");
        long pricePerUnit = orderTag.m_128454_("pricePerUnit");
        long quantity = orderTag.m_128454_("quantity");
        long filledQuantity = orderTag.m_128454_("filledQuantity");
        // Remaining is ordered minus filled; for example quantity 64 with 10 filled shows "Qty: 54
        // / 64".
        long remaining = quantity - filledQuantity;

        // Draw item icon
        ItemStack itemStack = getItemStackFromId(itemId);
        int iconX = x + 6;
        int iconY = itemY + 8;
        // An empty stack means the id could not be resolved; a plain square stands in for the icon
        // and the name comes from formatItemName instead.
        if (!itemStack.m_41619_()) {
            gfx.m_280480_(itemStack, iconX, iconY);
        } else {
            gfx.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
        }

        // Draw item name
        String itemName = !itemStack.m_41619_()
            ? ItemDisplayUtil.getDisplayName(itemStack).getString()
            : formatItemName(itemId);

        int textStartX = iconX + ITEM_ICON_SIZE + 8;
        // Account for button space (65) + gap + right margin (6) from row boundary
        int textWidth = width - 70 - (textStartX - x);

        // Truncate name if too long
        while (font.m_92895_(itemName) > textWidth && itemName.length() > 0) {
            itemName = itemName.substring(0, itemName.length() - 1);
        }
        gfx.m_280056_(font, itemName, textStartX, itemY + 4, 0xFFFFFFFF, false);

        // Draw enchantments/modifiers (if applicable)
        if (!itemStack.m_41619_()) {
            // Only the first returned line is drawn, truncated the same way as the name.
            List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(itemStack, 1);
            if (!modifierComponentLines.isEmpty()) {
                String modifierText = modifierComponentLines.get(0).getString();
                // Truncate if too long
                while (font.m_92895_(modifierText) > textWidth && modifierText.length() > 0) {
                    modifierText = modifierText.substring(0, modifierText.length() - 1);
                }
                gfx.m_280056_(font, modifierText, textStartX, itemY + 13, 0xFFAAAAFF, false);
            }
        }

        // Draw order info
        String quantityText = "Qty: " + remaining + " / " + quantity;
        String priceText = "@ " + pricePerUnit + "\uD83D\uDCB0"; // Money bag emoji
        String infoText = quantityText + " " + priceText;
        gfx.m_280056_(font, infoText, textStartX, itemY + 22, 0xFFE6E6E6, false);

        // Draw unlist button - position at right edge with proper margin
        int buttonW = 65;
        int buttonX = x + width - buttonW - 6; // 6px margin from right edge
        int buttonY = itemY + 6;
        int buttonH = 20;

        // A filled body, then four one-pixel strips along the top, bottom, left and right edges
        // form the button outline.
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF3E4552);
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + 1, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY, buttonX + 1, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF404552);

        gfx.m_280137_(font, "Unlist", buttonX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);

        // Draw tooltip on hover (only if not hovering over button)
        if (isHovered && mouseX < buttonX - 5) {
            renderOrderTooltip(gfx, orderTag, mouseX, mouseY, itemStack);
        }
    }

    /**
     * Builds the tooltip lines: the item's own lines plus a blank separator when the stack
     * resolved, or just a formatted name otherwise, then remaining, sold, unit price and value of
     * the unsold part.
     */
    private void renderOrderTooltip(GuiGraphics gfx, CompoundTag orderTag, int mouseX, int mouseY, ItemStack itemStack) {
        List<Component> tooltip = new java.util.ArrayList<>();

        String itemId = orderTag.m_128461_("itemId");
        long pricePerUnit = orderTag.m_128454_("pricePerUnit");
        long quantity = orderTag.m_128454_("quantity");
        long filledQuantity = orderTag.m_128454_("filledQuantity");
        long remaining = quantity - filledQuantity;

        // Item name
        if (!itemStack.m_41619_()) {
            tooltip.addAll(ItemDisplayUtil.buildTooltipLines(itemStack));
            tooltip.add(Component.m_237113_(""));
        } else {
            tooltip.add(Component.m_237113_(formatItemName(itemId)));
        }

        // Order details
        tooltip.add(Component.m_237113_("Remaining: " + remaining + " / " + quantity));
        tooltip.add(Component.m_237113_("Sold: " + filledQuantity));
        tooltip.add(Component.m_237113_("Price: " + pricePerUnit + "\uD83D\uDCB0 each"));

        // Value of what is still unsold, e.g. 54 remaining at 3 each gives 162.
        long totalValue = remaining * pricePerUnit;
        tooltip.add(Component.m_237113_("Potential Value: " + totalValue + "\uD83D\uDCB0"));

        // Each line is converted for drawing and the tooltip is placed 10 pixels right of the
        // pointer.
        gfx.m_280245_(font, tooltip.stream().map(Component::m_7532_).toList(), mouseX + 10, mouseY);
    }

    /**
     * Draws a dimmed overlay over the whole tab and a 200 by 100 box centred in it, with a title,
     * the item name, an order count for groups and Confirm and Cancel buttons that highlight on
     * hover.
     */
    private void renderCancelDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Semi-transparent overlay
        gfx.m_280509_(x, y, x + width, y + height, 0x88000000);

        // Dialog box
        int dialogW = 200;
        int dialogH = 100;
        // Centres the box; for example a 300 pixel wide tab gives dialogX = x + 50.
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2D2D2D);
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFFE6E6E6);
        gfx.m_280509_(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);
        gfx.m_280509_(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFFE6E6E6);
        gfx.m_280509_(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);

        // Get the consolidated order for display
        ConsolidatedOrder consolidatedOrder = null;
        // The list may have shrunk since the click, so an out-of-range index leaves the group null
        // and the dialog falls back to the single-order wording.
        if (selectedOrderIndex >= 0 && selectedOrderIndex < consolidatedOrders.size()) {
            consolidatedOrder = consolidatedOrders.get(selectedOrderIndex);
        }

        boolean isMultiple = consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1;
        String title = isMultiple ? "Unlist All?" : "Unlist Item?";
        gfx.m_280137_(font, title, dialogX + dialogW / 2, dialogY + 8, 0xFFE6E6E6);

        // Order info
        String itemId = selectedOrder.m_128461_("itemId");
        String itemName = formatItemName(itemId);
        gfx.m_280137_(font, itemName, dialogX + dialogW / 2, dialogY + 25, 0xFFCFCFCF);

        if (isMultiple) {
            String countMsg = "(" + consolidatedOrder.getOrderCount() + " orders)";
            gfx.m_280137_(font, countMsg, dialogX + dialogW / 2, dialogY + 38, 0xFFFFAA00);
        }

        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        // Confirm spans from 85 to 5 pixels left of the box centre and Cancel from 5 to 85 pixels
        // right of it, leaving a 10 pixel gap; handleCancelDialogClick repeats these numbers, so
        // both places must change together.
        int confirmX = dialogX + dialogW / 2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;

        boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + confirmW &&
                                 mouseY >= confirmY && mouseY < confirmY + confirmH;
        gfx.m_280509_(confirmX, confirmY, confirmX + confirmW, confirmY + confirmH,
                 confirmHovered ? 0xFF4CAF50 : 0xFF3E4552);
        gfx.m_280137_(font, "Confirm", confirmX + confirmW / 2, confirmY + 6, 0xFFE6E6E6);

        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW / 2 + 5;
        int cancelY = dialogY + dialogH - 30;

        boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + cancelW &&
                                mouseY >= cancelY && mouseY < cancelY + cancelH;
        gfx.m_280509_(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH,
                 cancelHovered ? 0xFFF44336 : 0xFF3E4552);
        gfx.m_280137_(font, "Cancel", cancelX + cancelW / 2, cancelY + 6, 0xFFE6E6E6);
    }

    /**
     * Draws a 2 pixel track along the right edge with a thumb sized to the visible share and
     * placed by scroll position.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        int scrollBarX = x + width - 4;
        int scrollBarY = listStartY;
        int scrollBarH = height - (listStartY - y) - 8;

        // Thumb height is the visible share of the track, at least 10 pixels; for a 96 pixel track
        // with 3 of 6 groups visible that is 48.
        int thumbH = Math.max(10, scrollBarH * visibleItems / totalItems);
        // The thumb moves over the free track in proportion to the offset; continuing the example,
        // offset 3 of a maximum 3 puts it 48 pixels down, at the bottom.
        int thumbY = scrollBarY + (scrollBarH - thumbH) * scrollOffset / Math.max(1, totalItems - visibleItems);

        gfx.m_280509_(scrollBarX, scrollBarY, scrollBarX + 2, scrollBarY + scrollBarH, 0xFF404552);
        gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 2, thumbY + thumbH, 0xFFFFFFFF);
    }

    /**
     * Looks the id up in the item registry of the client's current level and wraps the result in a
     * stack. The result is the empty stack when there is no level, when the id is not registered,
     * or when anything throws, such as a malformed id.
     */
    private ItemStack getItemStackFromId(String itemId) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) {
                LOGGER.debug("Level is null, cannot get item registry");
                return ItemStack.f_41583_;
            }

            Registry<Item> registry = minecraft.f_91073_
                .m_9598_()
                .m_175515_(Registries.f_256913_);

            ResourceLocation location = new ResourceLocation(itemId);
            Optional<Item> item = registry.m_6612_(location);

            return item.map(ItemStack::new).orElse(ItemStack.f_41583_);
        } catch (Exception e) {
            LOGGER.error("Failed to get item stack from ID: {}", itemId, e);
            return ItemStack.f_41583_;
        }
    }

    /**
     * Turns an id into a title-cased name, e.g. "minecraft:diamond_sword" becomes "Diamond Sword".
     * Null or empty input gives "Unknown Item".
     */
    private String formatItemName(String itemId) {
        if (itemId == null || itemId.isEmpty()) return "Unknown Item";

        // Only the text after the first colon is kept, so the namespace never shows.
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(':') + 1);
        }

        String[] parts = itemId.split("_");
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            // Empty pieces from doubled or edge underscores are skipped, so they add no extra
            // spaces.
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0)))
                      .append(part.substring(1))
                      .append(" ");
            }
        }
        return result.toString().trim();
    }

    /**
     * Rebuilds the groups only to count them and moves the offset by the wheel delta, clamped to
     * the range that keeps the window full.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Build consolidated orders list for scrolling
        net.minecraft.nbt.ListTag rawOrdersList = com.example.examplemod.network.SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        java.util.Map<String, ConsolidatedOrder> consolidatedMap = new java.util.LinkedHashMap<>();
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;
            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }
        List<ConsolidatedOrder> consolidatedOrders = new java.util.ArrayList<>(consolidatedMap.values());

        // Uses (height - 30) / 32 as the visible count, a different formula from renderContent,
        // which re-clamps the offset on its next frame.
        int maxVisibleItems = (height - 30) / ITEM_HEIGHT;
        if (consolidatedOrders.size() > maxVisibleItems) {
            // A positive delta lowers the offset and moves toward the top; the int cast drops
            // fractions, so a delta of 0.5 does not scroll.
            scrollOffset = Math.max(0, Math.min(consolidatedOrders.size() - maxVisibleItems, scrollOffset - (int) delta));
            return true;
        }
        // Returning false when everything fits leaves the event unhandled for other listeners.
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the dialog is open every click goes to it, so rows behind the overlay cannot be
        // clicked.
        if (showCancelDialog && selectedOrder != null) {
            return handleCancelDialogClick(mouseX, mouseY, button);
        }

        // Handle order list clicks - build consolidated list
        net.minecraft.nbt.ListTag rawOrdersList = com.example.examplemod.network.SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        java.util.Map<String, ConsolidatedOrder> consolidatedMap = new java.util.LinkedHashMap<>();
        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;
            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }
        List<ConsolidatedOrder> consolidatedOrders = new java.util.ArrayList<>(consolidatedMap.values());

        int listStartY = y + HEADER_HEIGHT + 8;
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= consolidatedOrders.size()) break;

            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            int itemY = listStartY + i * ITEM_HEIGHT;

            // This hit box must match the button drawn by renderConsolidatedOrderRow: 50 wide, 28
            // tall, 6 pixels from the right edge, starting 2 pixels into the row.
            int buttonW = 50;
            int buttonX = x + width - buttonW - 6;
            int buttonY = itemY + 2;
            int buttonH = 28;

            // For example, with x = 0 and width 300 the button spans 244 to 294 horizontally, so a
            // click at 250 within the row's height opens the dialog for that group.
            if (mouseX >= buttonX && mouseX < buttonX + buttonW && mouseY >= buttonY && mouseY < buttonY + buttonH) {
                // Open the confirmation dialog; for grouped orders it covers all of them
                if (consolidatedOrder.getOrderCount() == 1) {
                    LOGGER.debug("Cancel button clicked for single order");
                    // Both branches set the same selection state and open the dialog; only the log
                    // message differs.
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().m_6426_();
                    selectedOrderIndex = displayIndex;
                    selectedConsolidatedOrder = consolidatedOrder;
                    showCancelDialog = true;
                } else {
                    LOGGER.debug("Cancel All button clicked for {} identical orders", consolidatedOrder.getOrderCount());
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().m_6426_();
                    selectedOrderIndex = displayIndex;
                    selectedConsolidatedOrder = consolidatedOrder;
                    showCancelDialog = true;
                }
                return true;
            }
        }

        // Clicks that hit no row button are not consumed.
        return false;
    }

    /**
     * Handles left clicks while the dialog is open, recomputing the geometry drawn by
     * renderCancelDialog; other mouse buttons are not consumed.
     */
    private boolean handleCancelDialogClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;

        int dialogW = 200;
        int dialogH = 100;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        int confirmX = dialogX + dialogW / 2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;

        if (mouseX >= confirmX && mouseX < confirmX + confirmW &&
            mouseY >= confirmY && mouseY < confirmY + confirmH) {
            LOGGER.debug("Confirmed unlisting order");

            // Get consolidated order: the group whose button was clicked, even if the cache has
            // changed since.
            ConsolidatedOrder consolidatedOrder = selectedConsolidatedOrder;

            // If multiple orders with same item+price+quantity, cancel all of them
            if (consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1) {
                LOGGER.info("Cancelling {} identical orders", consolidatedOrder.getOrderCount());
                // One unlist message is sent per order in the group, each with that order's own
                // "orderId".
                for (CompoundTag order : consolidatedOrder.getAllOrders()) {
                    String orderId = order.m_128461_("orderId");
                    LOGGER.debug("Cancelling order: {}", orderId);
                    com.example.examplemod.network.NetworkHandler.sendToServer(
                        new com.example.examplemod.network.UnlistOrderC2S(orderId)
                    );
                }
            } else {
                // Single order - cancel just this one
                String orderId = selectedOrder.m_128461_("orderId");
                // Used when the group has one order.
                com.example.examplemod.network.NetworkHandler.sendToServer(
                    new com.example.examplemod.network.UnlistOrderC2S(orderId)
                );
            }

            // Clears all selection state and the request flag so the next frame asks the server
            // for the updated list.
            showCancelDialog = false;
            selectedOrder = null;
            selectedOrderIndex = -1;
            selectedConsolidatedOrder = null;
            hasRequestedMyOrders = false;
            return true;
        }

        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW / 2 + 5;
        int cancelY = dialogY + dialogH - 30;

        if (mouseX >= cancelX && mouseX < cancelX + cancelW &&
            mouseY >= cancelY && mouseY < cancelY + cancelH) {
            // Cancel closes the dialog but leaves the stored index and group; the next row click
            // overwrites them before the dialog can use them again.
            showCancelDialog = false;
            selectedOrder = null;
            return true;
        }

        // Clicks anywhere else are swallowed while the dialog is open.
        return true; // Consume click on dialog
    }

    /**
     * Escape (key code 256) closes an open dialog the same way as Cancel; all other keys, and any
     * key with no dialog open, are left unhandled.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (showCancelDialog) {
            if (keyCode == 256) { // ESC
                showCancelDialog = false;
                selectedOrder = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Represents multiple orders with the same item, price and quantity
     * Allows consolidating identical orders together
     */
    private static class ConsolidatedOrder {
        /**
         * Item id, price and quantity come from the first order and equal the grouping key;
         * callers only add orders that share that key.
         */
        private final String itemId;
        private final long pricePerUnit;
        private final long quantity;
        private final java.util.List<CompoundTag> orders;
        /**
         * The first order added, used for the row's icon and name and for the dialog.
         */
        private final CompoundTag representativeOrder;

        public ConsolidatedOrder(CompoundTag firstOrder) {
            this.itemId = firstOrder.m_128461_("itemId");
            this.pricePerUnit = firstOrder.m_128454_("pricePerUnit");
            this.quantity = firstOrder.m_128454_("quantity");
            this.orders = new java.util.ArrayList<>();
            this.orders.add(firstOrder);
            this.representativeOrder = firstOrder;
        }

        /**
         * Appends without checking the order against the group's key; the grouping loops ensure it
         * matches.
         */
        public void addOrder(CompoundTag order) {
            orders.add(order);
        }

        public String getItemId() { return itemId; }
        public long getPricePerUnit() { return pricePerUnit; }
        public long getQuantity() { return quantity; }
        /**
         * Ordered quantity times order count, ignoring filled amounts; three orders of 5 give 15.
         */
        public long getTotalQuantity() { return quantity * orders.size(); }
        public int getOrderCount() { return orders.size(); }
        public CompoundTag getRepresentativeOrder() { return representativeOrder; }
        /**
         * Returns the internal list itself, in the order the orders were added.
         */
        public java.util.List<CompoundTag> getAllOrders() { return orders; }
    }

    /**
     * Render a consolidated order row (may represent multiple identical orders)
     */
    private void renderConsolidatedOrderRow(GuiGraphics graphics, ConsolidatedOrder consolidatedOrder, int rowY, int mouseX, int mouseY, int index) {
        var orderTag = consolidatedOrder.getRepresentativeOrder();
        var item = ItemStack.f_41583_;

        // Hover highlighting
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                           mouseY >= rowY && mouseY < rowY + ITEM_HEIGHT;

        if (isHovered) {
            graphics.m_280509_(x, rowY, x + width, rowY + ITEM_HEIGHT, 0x20FFFFFF);
        }

        // Render item icon
        int iconX = x + 6;
        int iconY = rowY + 2;

        // Without stored stack data, or if parsing throws, a plain square replaces the icon; a
        // stack that parses as empty draws nothing there.
        if (orderTag.m_128441_("itemStackNBT")) {
            CompoundTag itemStackNBT = orderTag.m_128469_("itemStackNBT");
            try {
                item = ItemStack.m_41712_(itemStackNBT);
                if (!item.m_41619_()) {
                    graphics.m_280480_(item, iconX, iconY);
                }
            } catch (Exception e) {
                graphics.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
            }
        } else {
            graphics.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
        }

        // Item name and quantity
        int textStartX = iconX + ITEM_ICON_SIZE + 8;
        // Only the "minecraft:" prefix is removed and underscores become spaces, with no
        // capitalising; "minecraft:oak_log" shows as "oak log", while other namespaces keep their
        // prefix.
        String itemName = orderTag.m_128461_("itemId").replace("minecraft:", "").replace("_", " ");

        // Show consolidated quantity if there are multiple orders
        String displayText;
        if (consolidatedOrder.getOrderCount() > 1) {
            // For example, three orders of 5 diamonds read "diamond x15 (3 orders)"; a single
            // order reads "diamond x5".
            displayText = String.format("%s x%d (%d orders)", itemName, consolidatedOrder.getTotalQuantity(), consolidatedOrder.getOrderCount());
        } else {
            displayText = String.format("%s x%d", itemName, consolidatedOrder.getTotalQuantity());
        }
        graphics.m_280056_(font, displayText, textStartX, rowY + 3, 0xFFFFFFFF, false);

        // Price per unit
        String priceText = consolidatedOrder.getPricePerUnit() + " credits each";
        graphics.m_280056_(font, priceText, textStartX, rowY + 15, 0xFFE6E6E6, false);

        // Cancel button
        int buttonW = 50;
        int buttonX = x + width - buttonW - 6;
        int buttonY = rowY + 2;
        int buttonH = 28;

        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                               mouseY >= buttonY && mouseY < buttonY + buttonH;

        int buttonColor = buttonHovered ? 0xFF5F2020 : 0xFF3F1010;
        graphics.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonColor);

        String buttonText = consolidatedOrder.getOrderCount() == 1 ? "Cancel" : "Cancel All";
        int textWidth = font.m_92895_(buttonText);
        // The label is centred in the button using its measured width and a fixed text height.
        int textX = buttonX + (buttonW - textWidth) / 2;
        int textY = buttonY + (buttonH - 9) / 2;
        graphics.m_280056_(font, buttonText, textX, textY, 0xFFFFFFFF, false);
    }
}
