/*
 * Client-side market tab that lists the stacks held in the player's market inventory and lets the
 * player withdraw a stack or open a dialog that lists it as a sell order. renderContent polls the
 * server with RequestMarketInventoryC2S on a short cooldown. It reads MarketInventoryCapability
 * through MarketInventoryAttachment and keeps a snapshot in cachedDepositedItems, so drawing and
 * click hit-testing work from the same rows. A row's X button sends WithdrawMarketSlotC2S. Its
 * List button copies the stack into the selection state and switches the tab into the order
 * dialog, whose text fields are edited through keyPressed and charTyped. createSellOrder validates
 * the typed numbers and sends CreateSellOrderC2S with the capability slot index, while the price
 * hints read the order list in SyncBrowseDataS2C.ClientBrowseDataCache.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.slf4j.Logger;

/**
 * x, y, width, height, font and HEADER_HEIGHT come from MarketScreenTab. Every pixel position
 * below is derived from them, and each layout calculation is written twice, once for drawing and
 * once for click testing, so a change to one must be copied to the other.
 */
public class CreateOrderTab extends MarketScreenTab {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Pairs a stack with the capability slot it was read from. Empty slots are skipped when the
     * list is built, so list position and slot differ; the slot index, not the list position, is
     * what the withdraw and sell-order packets carry.
     */
    private static class InventoryItem {
        ItemStack stack;
        int slotIndex;
        
        InventoryItem(ItemStack stack, int slotIndex) {
            this.stack = stack;
            this.slotIndex = slotIndex;
        }
    }
    
    /**
     * Source of the market inventory attachment. When it is a LocalPlayer it also receives the
     * validation messages shown by createSellOrder.
     */
    private final Player player;
    /**
     * Index into the deposited list of the first row drawn. renderItemList and mouseScrolled each
     * clamp it, so it stays between zero and the number of hidden rows.
     */
    private int scrollOffset = 0;
    /**
     * Row pitch in pixels, shared by row drawing, click hit-testing, the visible-row counts,
     * scrolling and the List button height.
     */
    private static final int ITEM_HEIGHT = 18;
    private static final int ROW_PADDING = 6;
    private static final int ICON_SIZE = 18;
    /**
     * Evaluates to 6 + 18 + 4 = 28. renderItemRow adds ICON_SIZE once more, so names start 46 px
     * from the tab's left edge, to the right of the X button (x+4 to x+18) and the icon drawn at
     * x+22.
     */
    private static final int TEXT_LEFT_OFFSET = ROW_PADDING + ICON_SIZE + 4;
    
    // Track if we've requested inventory data
    private boolean hasRequestedInventory = false;
    /**
     * Millisecond timestamp of the last inventory request. The withdraw and order paths set it to
     * 0 together with clearing hasRequestedInventory, so the next list frame requests again.
     */
    private long lastInventoryRequestTime = 0;
    /**
     * A new request is sent only when more than this many milliseconds have passed. For example,
     * after a request at 1000 a frame at 1250 sends nothing and a frame at 1301 sends one.
     */
    private static final long INVENTORY_REQUEST_COOLDOWN = 300; // 300ms cooldown
    
    // Selected item for order creation
    private ItemStack selectedItem = ItemStack.f_41583_;
    /**
     * -1 means nothing is selected. Otherwise it is the capability slot recorded when List was
     * clicked, and it is sent unchanged in CreateSellOrderC2S.
     */
    private int selectedSlotIndex = -1; // Track the actual slot index
    /**
     * Registry key string of the selected item, taken from BuiltInRegistries.f_257033_.
     * createSellOrder refuses to send while it is empty.
     */
    private String selectedItemId = "";
    /**
     * Switches renderContent, mouseClicked, keyPressed and charTyped from list mode into dialog
     * mode.
     */
    private boolean showOrderDialog = false;
    
    // Cached deposited items used for rendering and click handling
    private List<InventoryItem> cachedDepositedItems = new ArrayList<>();
    
    // Order dialog data
    private int orderQuantity = 1;
    private long orderPricePerItem = 1;
    /**
     * Raw field text. charTyped only appends digits and the quick-price buttons only write
     * String.valueOf of a long, so the text is either empty or all digits. It is parsed on every
     * dialog frame and again in createSellOrder.
     */
    private String quantityInput = "1";
    private String priceInput = "1";
    /**
     * Names the field that receives typed digits and Backspace. An empty string means no field has
     * focus, and charTyped then ignores input.
     */
    private String focusedField = ""; // "quantity" or "price"
    
    public CreateOrderTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    /**
     * Clearing hasRequestedInventory makes the next frame send a request at once. The selection
     * and any open dialog are left untouched across tab switches.
     */
    @Override
    public void onTabActivated() {
        // Keep the selection; just reset inventory request state so we refresh the deposited items
        hasRequestedInventory = false;
        // An empty cache forces the needsUpdate test in renderContent to be true, so the list is
        // rebuilt from the capability on the next frame even if its contents did not change.
        cachedDepositedItems.clear(); // Clear cache when tab is activated
        LOGGER.info("[CreateOrder] Tab activated - cache cleared");
    }
    
    /**
     * Runs every frame. Polling and cache rebuilding are both suspended while the dialog is open,
     * so the row snapshot stays fixed until the dialog closes.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request fresh inventory data from server periodically
        long now = System.currentTimeMillis();
        // Only request inventory if we're not in the middle of creating an order
        if (!showOrderDialog && (!hasRequestedInventory || (now - lastInventoryRequestTime) > INVENTORY_REQUEST_COOLDOWN)) {
            // This method never reads a reply directly. The fresh contents show up only through
            // getDepositedItems on later frames, once the client capability has changed.
            NetworkHandler.sendToServer(new RequestMarketInventoryC2S());
            hasRequestedInventory = true;
            lastInventoryRequestTime = now;
            LOGGER.debug("CreateOrderTab - Requesting fresh inventory from server");
        }
        
        // If showing order dialog, render that instead
        if (showOrderDialog && !selectedItem.m_41619_()) {
            // The dialog replaces the list entirely. If showOrderDialog is true but selectedItem
            // fails the m_41619_ check, control falls through to the list, and needsUpdate stays
            // false because the dialog flag is still set.
            renderOrderDialog(gfx, mouseX, mouseY);
            return;
        }
        
        // Get deposited items from market inventory
        List<InventoryItem> depositedItems = getDepositedItems();
        
        // Only update cache if we're not showing order dialog
        boolean needsUpdate = !showOrderDialog && (cachedDepositedItems.isEmpty() || 
                              cachedDepositedItems.size() != depositedItems.size() ||
                              !listsMatch(cachedDepositedItems, depositedItems));
        
        // A rebuild happens when the cache is empty, the sizes differ, or listsMatch finds a
        // change in slot, m_150942_ result or m_41613_ value. With an empty inventory the test is
        // true every frame and simply swaps in another empty list.
        if (needsUpdate) {
            // Replaces the list object rather than filling the old one, so the list that
            // mouseClicked received from an earlier frame is never changed underneath it.
            cachedDepositedItems = new ArrayList<>(depositedItems);
            LOGGER.debug("[CreateOrder] Cache updated - {} deposited items", cachedDepositedItems.size());
            // Only the first five entries are logged, to keep debug output bounded on large
            // inventories.
            for (int i = 0; i < Math.min(5, cachedDepositedItems.size()); i++) {
                InventoryItem item = cachedDepositedItems.get(i);
                LOGGER.debug("[CreateOrder] Cached item {}: {} at slot {}", i, item.stack.m_41611_().getString(), item.slotIndex);
            }
        }
        
        // Checked after the cache update, so the empty-state text reflects the newest capability
        // read.
        if (cachedDepositedItems.isEmpty()) {
            renderEmptyState(gfx);
            return;
        }
        
        // Render cached deposited items
        renderItemList(gfx, cachedDepositedItems, mouseX, mouseY);
    }
    
    /**
     * Compares entry by entry at the same index. The same stacks held in a different slot order
     * count as a change, which makes the cache follow slot order exactly.
     */
    private boolean listsMatch(List<InventoryItem> list1, List<InventoryItem> list2) {
        if (list1.size() != list2.size()) return false;
        
        for (int i = 0; i < list1.size(); i++) {
            InventoryItem item1 = list1.get(i);
            InventoryItem item2 = list2.get(i);
            
            // Compare both slot index and item
            if (item1.slotIndex != item2.slotIndex) return false;
            // Slot index, ItemStack.m_150942_ and the separate m_41613_ comparison must all agree
            // for an entry to count as unchanged.
            if (!ItemStack.m_150942_(item1.stack, item2.stack)) return false;
            if (item1.stack.m_41613_() != item2.stack.m_41613_()) return false;
        }
        return true;
    }
    
    /**
     * Returns an empty list when the player has no market inventory attachment. Otherwise it scans
     * slots 0 to getSlots()-1 in order and keeps each stack that fails the m_41619_ check, storing
     * its m_41777_ result with the slot number. For example, slots [A, empty, B] give entries (A,
     * 0) and (B, 2). It runs each frame, on each click and on each scroll.
     */
    private List<InventoryItem> getDepositedItems() {
        List<InventoryItem> items = new ArrayList<>();
        
        // Get the market inventory capability from client player
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability capability = MarketInventoryAttachment.getMarketInventory(player);
            
            // Iterate through slots to find deposited items and their actual slot indices
            for (int i = 0; i < capability.getSlots(); i++) {
                ItemStack stack = capability.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    items.add(new InventoryItem(stack.m_41777_(), i));
                }
            }
        }
        
        return items;
    }
    
    private void renderEmptyState(GuiGraphics gfx) {
        int textX = x + ROW_PADDING;
        int startY = y + HEADER_HEIGHT + 20;
        
        gfx.m_280056_(font, "No items deposited", textX, startY, 0xFFE6E6E6, false);
        gfx.m_280056_(font, "Drag items to Market icon to deposit", textX, startY + 16, 0xFFAAAAAA, false);
        gfx.m_280056_(font, "Then return here to create sell orders", textX, startY + 32, 0xFFAAAAAA, false);
    }
    
    /**
     * Layout from the top: a title at y+4, a hint line at listStartY, then rows starting 16 px
     * lower. The row count is whatever fits in the remaining height after an 8 px bottom margin.
     */
    private void renderItemList(GuiGraphics gfx, List<InventoryItem> items, int mouseX, int mouseY) {
        int textX = x + ROW_PADDING;
        int listStartY = y + HEADER_HEIGHT + ROW_PADDING;
        
        // Show header
        gfx.m_280056_(font, "Deposited Items", textX, y + 4, 0xFFFFFFFF, false);
        gfx.m_280056_(font, "Click an item to create a sell order", textX, listStartY, 0xFFAAAAAA, false);
        
        // Render item list
        int itemListY = listStartY + 16;
        // Worked example: if 98 px remain below itemListY, (98 - 8) / 18 = 5 rows are drawn.
        // mouseClicked recomputes this same number from the same formula.
        int maxVisibleItems = (height - (itemListY - y) - 8) / ITEM_HEIGHT;
        // A list that shrank since the last scroll pulls the offset back, so no item stays hidden.
        scrollOffset = Math.max(0, Math.min(scrollOffset, items.size() - maxVisibleItems));
        
        // After the clamp the rows are items scrollOffset through scrollOffset+visible-1. For
        // example, 7 items with 5 rows and a stored offset of 4 clamp to min(4, 2) = 2, so items 2
        // to 6 are shown. When every item fits, the negative bound is lifted to 0.
        for (int i = 0; i < Math.min(items.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= items.size()) break;
            
            InventoryItem item = items.get(displayIndex);
            int itemY = itemListY + (i * ITEM_HEIGHT);
            
            // Render item row
            renderItemRow(gfx, item, itemY, mouseX, mouseY);
        }
        
        // Scroll indicator if needed
        if (items.size() > maxVisibleItems) {
            // Drawn only when some rows are hidden. This also keeps totalItems - visibleItems
            // positive for the division inside renderScrollIndicator.
            renderScrollIndicator(gfx, items.size(), maxVisibleItems, itemListY);
        }
    }
    
    /**
     * Draws one row: an X button at the far left, the item icon, name and count text, and a List
     * button at the right edge. mouseClicked hit-tests the X and List rectangles with the same
     * numbers, so the two methods must change together.
     */
    private void renderItemRow(GuiGraphics gfx, InventoryItem invItem, int itemY, int mouseX, int mouseY) {
        ItemStack item = invItem.stack;
        // Check if hovering - match exact row bounds
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                           mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        
        // Highlight row if hovered
        if (isHovered) {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }
        
        // Render X button at the start
        int xButtonX = x + 4;
        int xButtonY = itemY + 2;
        int xButtonW = 14;
        int xButtonH = 14;
        boolean xButtonHovered = mouseX >= xButtonX && mouseX < xButtonX + xButtonW &&
                                 mouseY >= xButtonY && mouseY < xButtonY + xButtonH;
        int xButtonBg = xButtonHovered ? 0xFFCC0000 : 0xFF660000;
        
        gfx.m_280509_(xButtonX, xButtonY, xButtonX + xButtonW, xButtonY + xButtonH, xButtonBg);
        
        // Draw X label
        gfx.m_280137_(font, "X", xButtonX + xButtonW / 2, xButtonY + 3, 0xFFFFFF);
        
        // Render item icon after X button
        int iconX = x + 22;
        int iconY = itemY + 1;
        gfx.m_280480_(item, iconX, iconY);
        
        // Item name and quantity
        int textX = x + TEXT_LEFT_OFFSET + ICON_SIZE;
        // textY centres font.f_92710_ within ITEM_HEIGHT. The name is drawn 4 px above that point
        // and the count 6 px below, which fits two lines into an 18 px row.
        int textY = itemY + (ITEM_HEIGHT - font.f_92710_) / 2;
        
        // Only the first line from ItemDisplayUtil.buildModifierLines(item, 1) is appended. The
        // ChatFormatting.GRAY code inserted into the string applies to all the text after it.
        String displayName = ItemDisplayUtil.getDisplayName(item).getString();
        // Append the first modifier line as gray text
        java.util.List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(item, 1);
        if (!modifierComponentLines.isEmpty()) {
            String modifierText = modifierComponentLines.get(0).getString();
            displayName += " " + ChatFormatting.GRAY + modifierText;
        }

        // Truncate if too long
        if (font.m_92895_(displayName) > x + width - textX - 50) {
            displayName = font.m_92834_(displayName, x + width - textX - 53) + "...";
        }
        
        String countText = "x" + item.m_41613_();
        gfx.m_280056_(font, displayName, textX, textY - 4, 0xFFFFFFFF, false);
        gfx.m_280056_(font, countText, textX, textY + 6, 0xFFE6E6E6, false);
        
        // Create order button
        int buttonW = 40;
        int buttonX = x + width - buttonW - ROW_PADDING;
        int buttonY = itemY + 1;
        int buttonH = ITEM_HEIGHT - 2;
        
        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                               mouseY >= buttonY && mouseY < buttonY + buttonH;
        
        int buttonBg = buttonHovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonBg);
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + 1, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY, buttonX + 1, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        
        gfx.m_280137_(font, "List", buttonX + buttonW / 2, buttonY + 4, 0xFFFFFFFF);
        
        // Simple tooltip on hover
        if (isHovered && mouseX < buttonX) {
            gfx.m_280153_(font, item, mouseX + 10, mouseY + 10);
        }
    }
    
    /**
     * Always hands cachedDepositedItems to the overload, so a click maps onto exactly the rows
     * drawn on the last frame, even if the capability has changed since. The fresh read here is
     * used only for comparison logging.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.debug("CreateOrderTab.mouseClicked BASE OVERRIDE called at ({}, {})", mouseX, mouseY);
        LOGGER.debug("[CreateOrder] Using cached items for click handling: {} items", cachedDepositedItems.size());
        
        // Compare cached items with fresh items for debugging
        List<InventoryItem> freshItems = getDepositedItems();
        if (freshItems.size() != cachedDepositedItems.size()) {
            LOGGER.error("[CreateOrder] CACHE MISMATCH! Cached: {}, Fresh: {}", 
                        cachedDepositedItems.size(), freshItems.size());
            LOGGER.error("[CreateOrder] Cached items:");
            for (int i = 0; i < cachedDepositedItems.size(); i++) {
                InventoryItem item = cachedDepositedItems.get(i);
                LOGGER.error("[CreateOrder]   Cached[{}]: {} at slot {}", i, item.stack.m_41611_().getString(), item.slotIndex);
            }
            LOGGER.error("[CreateOrder] Fresh items:");
            for (int i = 0; i < freshItems.size(); i++) {
                InventoryItem item = freshItems.get(i);
                LOGGER.error("[CreateOrder]   Fresh[{}]: {} at slot {}", i, item.stack.m_41611_().getString(), item.slotIndex);
            }
        }
        
        // Log the first cached items to debug the issue
        for (int i = 0; i < Math.min(5, cachedDepositedItems.size()); i++) {
            InventoryItem item = cachedDepositedItems.get(i);
            LOGGER.debug("[CreateOrder] Click handling item {}: {} at slot {}", 
                        i, item.stack.m_41611_().getString(), item.slotIndex);
        }
        
        // Use cached items
        return mouseClicked(mouseX, mouseY, button, cachedDepositedItems);
    }
    
    /**
     * Goes straight to handleOrderDialogClick while the dialog is open. Otherwise it walks the
     * visible rows exactly as renderItemList does, using the scrollOffset value that
     * renderItemList last clamped, and returns false when no button was hit.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, List<InventoryItem> items) {
        LOGGER.debug("CreateOrderTab.mouseClicked INTERNAL - showOrderDialog={} items.size={}", showOrderDialog, items.size());
        LOGGER.debug("Tab bounds x={} y={} width={} height={}", x, y, width, height);
        LOGGER.debug("Mouse at ({}, {})", mouseX, mouseY);
        
        if (showOrderDialog) {
            LOGGER.debug("Dialog already open, handling dialog click");
            return handleOrderDialogClick(mouseX, mouseY, button);
        }
        
        // Check item list clicks - must match renderItemList exactly
        int listStartY = y + HEADER_HEIGHT + ROW_PADDING + 16; // Match renderItemList calculation
        // listStartY here equals itemListY in renderItemList (y + HEADER_HEIGHT + ROW_PADDING +
        // 16), so this row count matches the drawn rows. For example, 98 px of space again gives 5
        // rows.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT; // Match renderItemList calculation
        LOGGER.debug("[CreateOrder] Click check: scrollOffset={}, maxVisibleItems={}, items.size()={}", 
                    scrollOffset, maxVisibleItems, items.size());
        
        for (int i = 0; i < Math.min(items.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= items.size()) break;
            
            InventoryItem invItem = items.get(displayIndex);
            ItemStack item = invItem.stack;
            int itemY = listStartY + (i * ITEM_HEIGHT);
            
            LOGGER.debug("[CreateOrder] Checking click for visual row {}: displayIndex={}, slot={}, item={}", 
                        i, displayIndex, invItem.slotIndex, item.m_41611_().getString());
            
            // Check X button first
            int xButtonX = x + 4; // Match position from renderItemRow
            int xButtonY = itemY + 2; // Match renderItemRow calculation
            int xButtonW = 14;
            int xButtonH = 14;
            
            // The X button withdraws the whole stack, sending the row's slot index and its full
            // m_41613_ value. Clearing the cache and both request fields makes the next frame
            // request inventory and rebuild the rows.
            if (mouseX >= xButtonX && mouseX < xButtonX + xButtonW &&
                mouseY >= xButtonY && mouseY < xButtonY + xButtonH) {
                // X button clicked - withdraw item
                String itemId = "minecraft:air";
                // The registry lookup only feeds the debug log line. When it yields null,
                // "minecraft:air" is logged instead.
                if (item.m_41720_().m_204114_().m_205785_() != null) {
                    itemId = item.m_41720_().m_204114_().m_205785_().m_135782_().toString();
                }
                LOGGER.debug("Withdraw button clicked for item {} in slot {}", itemId, invItem.slotIndex);
                
                // Send withdraw request to server
                NetworkHandler.sendToServer(new WithdrawMarketSlotC2S(invItem.slotIndex, item.m_41613_()));
                
                // Clear cache and refresh after withdrawal
                cachedDepositedItems.clear();
                hasRequestedInventory = false;
                lastInventoryRequestTime = 0;
                
                return true;
            }
            
            // Check list button click - use exact same calculations as renderItemRow
            int buttonW = 40;
            int buttonX = x + width - buttonW - ROW_PADDING;  // Match renderItemRow exactly
            int buttonY = itemY + 1;  // Match renderItemRow exactly
            int buttonH = ITEM_HEIGHT - 2;  // Match renderItemRow exactly
            
            // Once a List button is hit, the click is consumed on every path through this block.
            if (mouseX >= buttonX && mouseX < buttonX + buttonW &&
                mouseY >= buttonY && mouseY < buttonY + buttonH) {
                // Verify what we're about to select
                LOGGER.error("[CreateOrder] ===== LIST BUTTON CLICKED =====");
                LOGGER.error("[CreateOrder] Visual row clicked: {} (displayIndex: {})", i, displayIndex);
                LOGGER.error("[CreateOrder] Item from list: {} at slot {}", item.m_41611_().getString(), invItem.slotIndex);
                
                // Direct slot verification
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability capability = MarketInventoryAttachment.getMarketInventory(player);
                    ItemStack actualSlotContents = capability.getStackInSlot(invItem.slotIndex);
                    LOGGER.error("[CreateOrder] VERIFICATION - Slot {} actually contains: {}", invItem.slotIndex, actualSlotContents.m_41611_().getString());
                    
                    if (!ItemStack.m_150942_(actualSlotContents, item)) {
                        LOGGER.error("[CreateOrder] *** CRITICAL MISMATCH! ***");
                        LOGGER.error("[CreateOrder] Visual shows: {}", item.m_41611_().getString());
                        LOGGER.error("[CreateOrder] Slot {} contains: {}", invItem.slotIndex, actualSlotContents.m_41611_().getString());
                        
                        // Log current state
                        LOGGER.error("[CreateOrder] Current slot contents:");
                        for (int debugSlot = 0; debugSlot < capability.getSlots(); debugSlot++) {
                            ItemStack debugStack = capability.getStackInSlot(debugSlot);
                            if (!debugStack.m_41619_()) {
                                LOGGER.error("[CreateOrder]   Slot {}: {}", debugSlot, debugStack.m_41611_().getString());
                            }
                        }
                        return true;
                    }
                }
                
                LOGGER.info("[CreateOrder] List button clicked for item: {} at slot {} (registry: {})", 
                            item.m_41611_().getString(), invItem.slotIndex,
                            BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()));
                
                // Double-check what's actually in the slot before setting selectedItem
                if (MarketInventoryAttachment.hasMarketInventory(player)) {
                    MarketInventoryCapability capability = MarketInventoryAttachment.getMarketInventory(player);
                    ItemStack slotContents = capability.getStackInSlot(invItem.slotIndex);
                    LOGGER.info("[CreateOrder] Slot {} contains: {} (clicked item was: {})", 
                                invItem.slotIndex, slotContents.m_41611_().getString(), item.m_41611_().getString());
                    
                    if (!ItemStack.m_150942_(slotContents, item)) {
                        LOGGER.error("[CreateOrder] SLOT MISMATCH! Clicked {} but slot {} contains {}", 
                                     item.m_41611_().getString(), invItem.slotIndex, slotContents.m_41611_().getString());
                    }
                }
                
                // Select this item for order creation
                selectedItem = item.m_41777_();
                selectedSlotIndex = invItem.slotIndex; // Save the actual slot index
                selectedItemId = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString();
                LOGGER.info("[CreateOrder] Selected item ID: {} from slot {}", selectedItemId, selectedSlotIndex);
                quantityInput = "1";
                priceInput = "1";
                focusedField = "quantity";
                showOrderDialog = true;
                LOGGER.debug("showOrderDialog set to true");
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Appends a bracketed marker for the first entry of EnchantmentHelper.m_44831_'s map, with the
     * level number only when it exceeds 1. For example, level 3 gives "Name [Enchanted 3]" and
     * level 1 gives "Name [Enchanted]". Which entry counts as first depends on the map's iteration
     * order.
     */
    private String getEnhancedDisplayName(ItemStack stack) {
        String baseName = stack.m_41611_().getString();
        StringBuilder nameBuilder = new StringBuilder(baseName);
        
        // Check for enchantments
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (!enchantments.isEmpty()) {
            // Get the first/primary enchantment
            enchantments.entrySet().stream()
                .findFirst()
                .ifPresent(entry -> {
                    String enchName = "Enchanted";
                    int level = entry.getValue();
                    nameBuilder.append(" [").append(enchName);
                    if (level > 1) {
                        nameBuilder.append(" ").append(level);
                    }
                    nameBuilder.append("]");
                });
        }
        
        return nameBuilder.toString();
    }
    
    /**
     * Builds the registry key string and, when m_41782_ is true, appends "#" plus the hex hashCode
     * of m_41783_().toString(). Stacks whose tag strings are equal get equal keys, while distinct
     * tags can still collide through the 32-bit hash.
     */
    private String createItemDisplayKey(ItemStack stack) {
        // Create a unique key for items with enchantments/tags
        StringBuilder key = new StringBuilder();
        
        // Start with the item type
        key.append(stack.m_41720_().m_204114_().m_205785_().m_135782_().toString());
        
        // Add tag hash if present (simple way to distinguish items with different tags)
        if (stack.m_41782_()) {
            // Use tag's toString() and hash that
            String tagHash = stack.m_41783_().toString();
            key.append("#").append(Integer.toHexString(tagHash.hashCode()));
        }
        
        return key.toString();
    }
    
    /**
     * The 240×170 dialog is centred in the tab with integer division, over a translucent overlay
     * that covers the whole tab. handleOrderDialogClick repeats every offset used here: the fields
     * at +100 with +45 and +70 (60×16), the quick buttons at +100/+90, and Cancel and Create at
     * +10 and +160 on +135 (70×20).
     */
    private void renderOrderDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        int dialogW = 240;
        int dialogH = 170;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Semi-transparent overlay background
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);
        
        // Dialog background
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        
        // Dialog border
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFF404552);
        gfx.m_280509_(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFF404552);
        gfx.m_280509_(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFF404552);
        gfx.m_280509_(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF404552);
        
        // Title
        gfx.m_280137_(font, "Create Sell Order", dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);
        
        // Item preview
        gfx.m_280480_(selectedItem, dialogX + 10, dialogY + 25);
        // Cuts by character count, not pixel width. A name longer than 24 characters keeps its
        // first 21 plus "...", 24 characters in total.
        gfx.m_280056_(font, selectedItem.m_41611_().getString().length() > 24 ? 
            selectedItem.m_41611_().getString().substring(0, 21) + "..." : 
            selectedItem.m_41611_().getString(), dialogX + 30, dialogY + 28, 0xFFFFFFFF, false);
        
        // Quantity row
        gfx.m_280056_(font, "Quantity:", dialogX + 10, dialogY + 50, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 45, 60, 16, quantityInput, mouseX, mouseY);
        
        // Get max quantity for this item
        int maxQuantity = Math.min(256, selectedItem.m_41613_());
        if (selectedItem.m_41741_() == 1) {
            maxQuantity = 1;
        }
        
        // Max quantity hint
        gfx.m_280056_(font, "/ " + maxQuantity, dialogX + 165, dialogY + 50, 0xFF00FF00, false);
        
        // Price row
        gfx.m_280056_(font, "Price each:", dialogX + 10, dialogY + 75, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 70, 60, 16, priceInput, mouseX, mouseY);
        
        // "credits" hint
        gfx.m_280056_(font, "credits", dialogX + 165, dialogY + 75, 0xFFAAAAAA, false);
        
        // Quick price adjustment buttons
        int quickActionY = dialogY + 90;
        renderPriceQuickActions(gfx, dialogX + 100, quickActionY, mouseX, mouseY);
        
        // Market activity info
        MarketActivityInfo activityInfo = getMarketActivity();
        if (activityInfo.hasData) {
            String activityText = "Market: " + activityInfo.sellerCount + " seller" + 
                                (activityInfo.sellerCount != 1 ? "s" : "") + 
                                ", avg " + activityInfo.avgPrice + " cr";
            gfx.m_280056_(font, activityText, dialogX + 10, dialogY + 106, 0xFF88A0B8, false);
        }
        
        // Total calculation
        try {
            int qty = Integer.parseInt(quantityInput.isEmpty() ? "0" : quantityInput);
            long price = Long.parseLong(priceInput.isEmpty() ? "0" : priceInput);
            long total = qty * price;
            gfx.m_280056_(font, "Total: " + total + " credits", dialogX + 10, dialogY + 120, 0xFF4CAF50, false);
        } catch (NumberFormatException e) {
            gfx.m_280056_(font, "Total: Invalid input", dialogX + 10, dialogY + 120, 0xFFF44336, false);
        }
        
        // Buttons
        renderDialogButton(gfx, "Cancel", dialogX + 10, dialogY + 135, 70, 20, mouseX, mouseY);
        renderDialogButton(gfx, "Create Order", dialogX + 160, dialogY + 135, 70, 20, mouseX, mouseY);
    }
    
    /**
     * The x and y parameters shadow the tab fields, so callers pass absolute coordinates. The
     * border colour depends only on hover, and focusedField has no effect on drawing. Text is
     * drawn at 2,4 inside the box without clipping.
     */
    private void renderInputField(GuiGraphics gfx, int x, int y, int w, int h, String text, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        
        gfx.m_280509_(x, y, x + w, y + h, 0xFF1A1F26);
        int borderColor = hovered ? 0xFF5A9DFF : 0xFF404552;
        gfx.m_280509_(x, y, x + w, y + 1, borderColor);
        gfx.m_280509_(x, y + h - 1, x + w, y + h, borderColor);
        gfx.m_280509_(x, y, x + 1, y + h, borderColor);
        gfx.m_280509_(x + w - 1, y, x + w, y + h, borderColor);
        
        gfx.m_280056_(font, text, x + 2, y + 4, 0xFFFFFFFF, false);
    }
    
    /**
     * Same shadowing of x and y as renderInputField. The label is centred horizontally and drawn 6
     * px below the top edge, which suits the 20 px buttons used here.
     */
    private void renderDialogButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        
        int bg = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(x, y, x + w, y + h, bg);
        gfx.m_280509_(x, y, x + w, y + 1, 0xFF404552);
        gfx.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404552);
        gfx.m_280509_(x, y, x + 1, y + h, 0xFF404552);
        gfx.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404552);
        
        gfx.m_280137_(font, text, x + w / 2, y + 6, 0xFFFFFFFF);
    }
    
    /**
     * Tests regions in this order: the quantity field, the price field, the three quick-price
     * buttons, Cancel, then Create Order. The first hit wins, and none of the rectangles overlap.
     * A click on none of them clears focus and returns false, leaving the dialog open.
     */
    private boolean handleOrderDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 240;
        int dialogH = 170;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;
        
        // Check quantity field
        int qtyFieldX = dialogX + 100;
        int qtyFieldY = dialogY + 45;
        int fieldW = 60;
        int fieldH = 16;
        
        if (mouseX >= qtyFieldX && mouseX < qtyFieldX + fieldW &&
            mouseY >= qtyFieldY && mouseY < qtyFieldY + fieldH) {
            focusedField = "quantity";
            return true;
        }
        
        // Check price field
        int priceFieldX = dialogX + 100;
        int priceFieldY = dialogY + 70;
        
        if (mouseX >= priceFieldX && mouseX < priceFieldX + fieldW &&
            mouseY >= priceFieldY && mouseY < priceFieldY + fieldH) {
            focusedField = "price";
            return true;
        }
        
        // Check price quick action buttons
        int quickActionY = dialogY + 90;
        int quickActionX = dialogX + 100;
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;
        
        // -10% button
        if (mouseX >= quickActionX && mouseX < quickActionX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            try {
                long currentPrice = Long.parseLong(priceInput);
                long newPrice = Math.max(1, (long)(currentPrice * 0.9));
                priceInput = String.valueOf(newPrice);
                return true;
            } catch (NumberFormatException e) {
                priceInput = "1";
                return true;
            }
        }
        
        // Market button
        int marketBtnX = quickActionX + buttonW + spacing;
        if (mouseX >= marketBtnX && mouseX < marketBtnX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            long marketPrice = getMarketPrice();
            priceInput = String.valueOf(marketPrice);
            return true;
        }
        
        // +10% button
        int plusBtnX = quickActionX + (buttonW + spacing) * 2;
        if (mouseX >= plusBtnX && mouseX < plusBtnX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            try {
                long currentPrice = Long.parseLong(priceInput);
                long newPrice = (long)(currentPrice * 1.1);
                priceInput = String.valueOf(Math.max(1, newPrice));
                return true;
            } catch (NumberFormatException e) {
                priceInput = "1";
                return true;
            }
        }
        
        // Check Cancel button
        int cancelBtnX = dialogX + 10;
        int cancelBtnY = dialogY + 135;
        int btnW = 70;
        int btnH = 20;
        
        // Cancel clears the selection and focus but leaves the input strings. The next List click
        // resets them to "1" anyway.
        if (mouseX >= cancelBtnX && mouseX < cancelBtnX + btnW &&
            mouseY >= cancelBtnY && mouseY < cancelBtnY + btnH) {
            // Cancel clicked
            LOGGER.debug("Cancel button clicked");
            showOrderDialog = false;
            selectedItem = ItemStack.f_41583_;
            selectedSlotIndex = -1;
            focusedField = "";
            return true;
        }
        
        // Check Create Order button
        int createBtnX = dialogX + 160;
        int createBtnY = dialogY + 135;
        
        if (mouseX >= createBtnX && mouseX < createBtnX + btnW &&
            mouseY >= createBtnY && mouseY < createBtnY + btnH) {
            // Create Order clicked
            LOGGER.debug("Create Order button clicked, selectedSlotIndex={}", selectedSlotIndex);
            // createSellOrder closes the dialog once the order is sent. A refused input leaves it
            // open for correction; only a selection that is gone closes it here.
            createSellOrder();
            if (selectedItem.m_41619_() || selectedItemId.isEmpty()) {
                showOrderDialog = false;
                selectedItem = ItemStack.f_41583_;
                selectedSlotIndex = -1; // Clear the slot index
            }
            return true;
        }
        
        // Clicked outside fields
        focusedField = "";
        return false;
    }
    
    /**
     * Validates in this order: both fields non-empty, both parse, quantity within the limit, price
     * positive, selection still present. Each failure returns early after a LocalPlayer.m_5661_
     * message, leaving the dialog open for correction. Only when every check passes is the packet
     * sent and all state reset.
     */
    private void createSellOrder() {
        LOGGER.debug("createSellOrder() called - selectedItem={} selectedSlotIndex={}", 
                     selectedItem.m_41611_(), selectedSlotIndex);
                     
        // Validate input before processing
        if (quantityInput.isEmpty() || priceInput.isEmpty()) {
            LOGGER.debug("Empty input validation failed");
            if (player instanceof LocalPlayer) {
                LocalPlayer localPlayer = (LocalPlayer) player;
                localPlayer.m_5661_(
                    Component.m_237113_("Please enter both quantity and price!")
                        .m_130940_(ChatFormatting.RED), 
                    true
                );
            }
            return;
        }
        
        try {
            int qty = Integer.parseInt(quantityInput);
            long price = Long.parseLong(priceInput);
            LOGGER.debug("Parsed qty={} price={}", qty, price);
            
            // Get max quantity
            int maxQuantity = Math.min(99, selectedItem.m_41613_());
            if (selectedItem.m_41741_() == 1) {
                maxQuantity = 1;
            }
            
            // Validate quantity
            if (qty <= 0 || qty > maxQuantity) {
                LOGGER.debug("Invalid quantity validation failed: qty={} maxQuantity={}", qty, maxQuantity);
                if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    localPlayer.m_5661_(
                        Component.m_237113_("Invalid quantity! Max " + maxQuantity + " for this item")
                            .m_130940_(ChatFormatting.RED), 
                        true
                    );
                }
                return;
            }
            
            // Validate price
            if (price <= 0) {
                LOGGER.debug("Invalid price validation failed");
                if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    localPlayer.m_5661_(
                        Component.m_237113_("Price must be positive!")
                            .m_130940_(ChatFormatting.RED), 
                        true
                    );
                }
                return;
            }
            
            // Send create order packet (price is per unit, not total)
            if (!selectedItem.m_41619_() && !selectedItemId.isEmpty()) {
                LOGGER.info("[CreateOrder] Sending CreateSellOrderC2S packet - itemId={}, slot={}, qty={}, price={}", 
                            selectedItemId, selectedSlotIndex, qty, price);
                try {
                    NetworkHandler.sendToServer(new CreateSellOrderC2S(selectedItemId, selectedSlotIndex, qty, price));
                    LOGGER.info("[CreateOrder] Packet sent successfully");
                } catch (Exception e) {
                    LOGGER.error("[CreateOrder] FAILED to send packet!", e);
                }
                
                // Reset inventory request to refresh deposited items
                hasRequestedInventory = false;
                lastInventoryRequestTime = 0;
                cachedDepositedItems.clear(); // Clear cache after order creation
                
                // Reset selection state immediately to prevent double-processing
                selectedItem = ItemStack.f_41583_;
                selectedSlotIndex = -1;
                selectedItemId = "";
                quantityInput = "1";
                priceInput = "1";
                focusedField = "";
                showOrderDialog = false;
            } else {
                LOGGER.debug("selectedItemId check failed - itemId='{}' item.isEmpty={}", 
                             selectedItemId, selectedItem.m_41619_());
                if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    localPlayer.m_5661_(
                        Component.m_237113_("Error: Invalid item selection!")
                            .m_130940_(ChatFormatting.RED), 
                        true
                    );
                }
            }
        } catch (NumberFormatException e) {
            // Reached when Integer.parseInt or Long.parseLong rejects the text, for example a
            // quantity or price too large for its type.
            if (player instanceof LocalPlayer) {
                LocalPlayer localPlayer = (LocalPlayer) player;
                localPlayer.m_5661_(
                    Component.m_237113_("Invalid number format!")
                        .m_130940_(ChatFormatting.RED), 
                    true
                );
            }
        }
    }
    
    /**
     * Builds three lines (name, the m_41613_ value and a hint), maps each through m_7532_ and
     * draws them with m_280245_ at the pointer.
     */
    private void renderItemTooltip(GuiGraphics gfx, ItemStack item, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(item.m_41611_());
        tooltip.add(Component.m_237113_("Count: " + item.m_41613_()));
        tooltip.add(Component.m_237113_("Click 'List' to create sell order"));
        
        gfx.m_280245_(font, tooltip.stream().map(Component::m_7532_).toList(), 
                         mouseX, mouseY);
    }
    
    /**
     * Ignores keys outside dialog mode. Escape closes the dialog and resets the inputs, Tab
     * switches the focused field, and Backspace drops the last character of the focused field. A
     * Backspace with an empty field or no focus falls through and returns false, so the caller may
     * handle it.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!showOrderDialog) return false;
        
        // ESC to close dialog
        if (keyCode == 256) {
            showOrderDialog = false;
            selectedItem = ItemStack.f_41583_;
            quantityInput = "1";
            priceInput = "1";
            focusedField = "";
            return true;
        }
        
        // Tab to switch fields
        if (keyCode == 258) {
            // Any focus other than "quantity", including none, moves to "quantity". Pressing Tab
            // twice from no focus therefore lands on price.
            focusedField = focusedField.equals("quantity") ? "price" : "quantity";
            return true;
        }
        
        // Backspace
        if (keyCode == 259) {
            if (focusedField.equals("quantity") && !quantityInput.isEmpty()) {
                quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                return true;
            } else if (focusedField.equals("price") && !priceInput.isEmpty()) {
                priceInput = priceInput.substring(0, priceInput.length() - 1);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Only digits are accepted: up to 2 characters for quantity and 10 for price. For example,
     * price input stops at "9999999999". Anything refused returns false so the caller may use the
     * character.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!showOrderDialog || focusedField.isEmpty()) return false;
        
        if (focusedField.equals("quantity")) {
            if (Character.isDigit(codePoint) && quantityInput.length() < 2) {
                quantityInput += codePoint;
                return true;
            }
        } else if (focusedField.equals("price")) {
            if (Character.isDigit(codePoint) && priceInput.length() < 10) {
                priceInput += codePoint;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Draws a 4 px track at the right edge with a 20 px thumb whose top moves through track height
     * minus 20. Worked example: 7 items, 5 visible and offset 1 give progress 0.5, so a 98 px
     * track puts the thumb 39 px down. The caller draws this only when totalItems exceeds
     * visibleItems.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        int scrollbarX = x + width - 8;
        int scrollbarH = height - (listStartY - y) - 8;
        
        // Background
        gfx.m_280509_(scrollbarX, listStartY, scrollbarX + 4, listStartY + scrollbarH, 0xFF1A1F26);
        
        // Thumb
        float scrollProgress = (float)scrollOffset / (totalItems - visibleItems);
        int thumbY = listStartY + (int)(scrollProgress * (scrollbarH - 20));
        gfx.m_280509_(scrollbarX, thumbY, scrollbarX + 4, thumbY + 20, 0xFF404552);
    }
    
    // Helper method to render price quick action buttons
    private void renderPriceQuickActions(GuiGraphics gfx, int startX, int startY, int mouseX, int mouseY) {
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;
        
        // -10% button
        renderSmallButton(gfx, "-10%", startX, startY, buttonW, buttonH, mouseX, mouseY);
        
        // Market button
        renderSmallButton(gfx, "Market", startX + buttonW + spacing, startY, buttonW, buttonH, mouseX, mouseY);
        
        // +10% button
        renderSmallButton(gfx, "+10%", startX + (buttonW + spacing) * 2, startY, buttonW, buttonH, mouseX, mouseY);
    }
    
    private void renderSmallButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hovered ? 0xFF4A5568 : 0xFF3A4452;
        gfx.m_280509_(x, y, x + w, y + h, bg);
        gfx.m_280509_(x, y, x + w, y + 1, 0xFF5A6578);
        int textWidth = font.m_92895_(text);
        gfx.m_280056_(font, text, x + (w - textWidth) / 2, y + 3, 0xFFCCCCCC, false);
    }
    
    // Get market price for the selected item
    private long getMarketPrice() {
        // With no selection the fallback is 10, the same value used below when no order matches.
        if (selectedItem.m_41619_()) return 10; // Default if no item selected
        
        // Compares against each order's "itemId" string, so the selected item's key is built in
        // the same registry-location string form.
        String itemId = selectedItem.m_41720_().m_204114_().m_205785_().m_135782_().toString();
        long lowestPrice = Long.MAX_VALUE;
        boolean foundAny = false;
        
        try {
            // Use the cached browse data to check market prices
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            
            // Keeps the lowest pricePerUnit among matching orders with quantity minus
            // filledQuantity above zero. For example, stocked orders at 12 and 15 plus a sold-out
            // order at 8 give 12.
            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.m_128728_(i);
                String orderItemId = orderNbt.m_128461_("itemId");
                
                if (orderItemId.equals(itemId)) {
                    // Skip sold out orders
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    long availableQty = quantity - filledQuantity;
                    if (availableQty > 0) {
                        long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                        if (pricePerUnit < lowestPrice) {
                            lowestPrice = pricePerUnit;
                            foundAny = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the cache is logged, and the lowest price found before
            // it is still returned if one exists.
            LOGGER.warn("Failed to get market price: {}", e.getMessage());
        }
        
        // If no existing orders found, use a default price of 10
        return foundAny ? lowestPrice : 10;
    }
    
    // Market activity info class
    private static class MarketActivityInfo {
        boolean hasData = false;
        int sellerCount = 0;
        long avgPrice = 0;
        
        MarketActivityInfo() {}
        MarketActivityInfo(int sellers, long avg) {
            this.hasData = true;
            this.sellerCount = sellers;
            this.avgPrice = avg;
        }
    }
    
    // Get market activity information for the selected item
    private MarketActivityInfo getMarketActivity() {
        if (selectedItem.m_41619_()) return new MarketActivityInfo();
        
        String itemId = selectedItem.m_41720_().m_204114_().m_205785_().m_135782_().toString();
        int sellerCount = 0;
        int orderCount = 0;
        long totalPrice = 0;
        
        try {
            // Runs on every dialog frame and scans the whole cached order list each time.
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            Set<UUID> uniqueSellers = new HashSet<>();
            
            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.m_128728_(i);
                String orderItemId = orderNbt.m_128461_("itemId");
                
                if (orderItemId.equals(itemId)) {
                    // Skip sold out orders
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    long availableQty = quantity - filledQuantity;
                    if (availableQty > 0) {
                        long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                        UUID sellerId = orderNbt.m_128342_("playerUUID");
                        uniqueSellers.add(sellerId);
                        totalPrice += pricePerUnit;
                        orderCount++;
                    }
                }
            }
            
            sellerCount = uniqueSellers.size();
            if (sellerCount > 0) {
                // The sum covers every matching order with stock, divided by the number of those
                // orders. For example, orders at 10 and 20 give 30 / 2 = 15.
                long avgPrice = totalPrice / orderCount;
                return new MarketActivityInfo(sellerCount, avgPrice);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to get market activity: {}", e.getMessage());
        }
        
        return new MarketActivityInfo();
    }

    
    /**
     * Works from a fresh getDepositedItems read, not the cache, and estimates visible rows as
     * (height - 50) / 18; for example, height 200 gives 8. The delta is cast to int, so a positive
     * delta moves the offset toward the top and deltas smaller than 1 change nothing. It returns
     * false when everything fits. renderItemList re-clamps the offset with its own row count on
     * the next frame.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Handle scrolling in item list
        List<InventoryItem> items = getDepositedItems();
        int maxVisibleItems = (height - 50) / ITEM_HEIGHT;
        if (items.size() > maxVisibleItems) {
            scrollOffset = Math.max(0, Math.min(items.size() - maxVisibleItems, scrollOffset - (int)delta));
            return true;
        }
        return false;
    }
}
