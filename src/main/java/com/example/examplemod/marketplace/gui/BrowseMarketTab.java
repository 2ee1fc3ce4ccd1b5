/*
 * Builds the client-side Browse Market tab: orders in the synced browse cache are merged into one
 * listing per item identity key, shown in a category-filtered grid, and bought through a
 * single-seller or multi-seller packet. initWidgets creates the widgets and wires them with
 * suppliers and callbacks that read and write this tab's selection fields. The grid pulls its
 * entries from getFilteredAggregatedEntries, which reloads and re-aggregates the listings whenever
 * the cached order count or the sync version changes. Selecting an item picks its cheapest seller
 * row, and the seller list and buy pane read from that pair. initWidgets must run before any
 * render or input handler, since the drag and release handlers call the scroll bar directly.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.marketplace.gui.widget.AggregatedListing;
import com.example.examplemod.marketplace.gui.widget.CategoryIconRail;
import com.example.examplemod.marketplace.gui.widget.CategoryMatcher;
import com.example.examplemod.marketplace.gui.widget.ItemFocusWidget;
import com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker;
import com.example.examplemod.marketplace.gui.widget.MarketEntryView;
import com.example.examplemod.marketplace.gui.widget.MarketGridWidget;
import com.example.examplemod.marketplace.gui.widget.MarketScrollBarWidget;
import com.example.examplemod.marketplace.gui.widget.SellerListingsWidget;
import com.example.examplemod.marketplace.gui.widget.TransactionPanelWidget;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Browse Market tab with 3-column layout.
 */
public class BrowseMarketTab extends MarketScreenTab {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Used only to post the not-enough-credits chat lines, and only when it is a LocalPlayer.
     */
    private final Player player;
    
    // Column widgets
    private CategoryIconRail categoryRail;
    /**
     * The grid owns the scroll position, and the scroll bar reads and sets it through method
     * references to this widget.
     */
    private MarketGridWidget gridWidget;
    private MarketScrollBarWidget scrollBarWidget;
    /**
     * Created only when the layout shows the center column, so it can stay null; every use here
     * checks for that.
     */
    private ItemFocusWidget itemFocusWidget;
    /**
     * Always created by initWidgets, so the selection callbacks, which only fire from widgets
     * built there, use it without a null check.
     */
    private TransactionPanelWidget transactionWidget;
    /**
     * Like the focus widget, this exists only with a visible center column and is null-checked at
     * each use.
     */
    private SellerListingsWidget sellerListingsWidget;
    
    // State
    private List<AggregatedListing> cachedAggregatedListings = new ArrayList<>();
    /**
     * Replaced with a fresh object after each reload, matched by item key, so it never points at a
     * listing from an older load.
     */
    private AggregatedListing selectedAggregatedListing = null;
    /**
     * Expected to be one of the rows of selectedAggregatedListing. The buy pane shows nothing
     * unless both fields are set.
     */
    private AggregatedListing.ListingRow selectedListingRow = null;
    /**
     * ALL turns the category filter off in getFilteredAggregatedEntries.
     */
    private CategoryIconRail.Category activeCategory = CategoryIconRail.Category.ALL;
    /**
     * A snapshot of the client credits cache, re-read just before the single-seller credit check.
     */
    private long playerCredits = 0;
    
    // Data freshness tracking
    private int lastKnownOrderCount = -1;
    /**
     * Both trackers start at -1, which a real order count never equals, so the first grid pull
     * always loads the listings.
     */
    private long lastKnownSyncVersion = -1;
    
    /**
     * Only stores the player. The widgets do not exist until initWidgets is called.
     */
    public BrowseMarketTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    /**
     * Lays out up to six widgets from the given layout and binds each one to this tab's state
     * through suppliers and callbacks, so no widget holds its own copy of the selection.
     */
    public void initWidgets(MarketLayout layout) {
        int listH = layout.contentH;

        // Category rail (icon-only)
        categoryRail = new CategoryIconRail(
            layout.categoryRailX,
            layout.contentY,
            layout.categoryRailW,
            listH,
            font,
            this::onCategorySelected
        );
        
        // Market grid widget (items only with hover tooltips)
        gridWidget = new MarketGridWidget(
            layout.leftColX,
            layout.contentY,
            layout.leftColW,
            listH,
            layout.gridSlotSize,
            layout.gridColumns,
            this::onAggregatedListingSelected,
            this::getFilteredAggregatedEntries, // Grid entries built from aggregated data
            font
        );
        
        // Scrollbar on right of grid
        scrollBarWidget = new MarketScrollBarWidget(
            layout.leftColX + layout.leftColW + 2,
            layout.contentY,
            listH,
            gridWidget::getTotalRows,
            gridWidget::getVisibleRows,
            gridWidget::getScrollRow,
            gridWidget::setScrollRow
        );
        
        // Item focus widget (top of 2nd column)
        if (layout.centerColVisible) {
            // The focus widget takes the top half of the content height, less 5 pixels.
            int focusY = layout.contentY;
            // With listH 200, focusH is 95.
            int focusH = (listH / 2) - 5;

            // The focus view shows the lowest price across all sellers and the summed quantity,
            // not the selected row.
            itemFocusWidget = new ItemFocusWidget(
                layout.centerColX,
                focusY,
                layout.centerColW,
                focusH,
                font,
                () -> selectedAggregatedListing != null ? 
                    new MarketEntryView(
                        selectedAggregatedListing.getDisplayStack(),
                        selectedAggregatedListing.getMinPrice(),
                        selectedAggregatedListing.getTotalAvailable()
                    ) : null
            );

            // Seller listings widget (bottom of 2nd column)
            int sellersY = layout.contentY + focusH + 10;
            // The seller list starts 10 pixels below the focus widget and takes the rest. With
            // listH 200 it starts at contentY + 105 and is 95 high.
            int sellersH = listH - focusH - 10;
            
            sellerListingsWidget = new SellerListingsWidget(
                layout.centerColX,
                sellersY, 
                layout.centerColW,
                sellersH,
                font,
                this::onListingRowSelected
            );
        }

        // Buy pane (3rd column)
        int buyX = layout.centerColVisible ? layout.rightColX : layout.centerColX;
        // With the center column hidden, the buy pane takes its place and also spans the right
        // column and one gutter.
        int buyW = layout.centerColVisible ? layout.rightColW : (layout.centerColW + layout.rightColW + layout.gutter);
        
        LOGGER.info("[Buy Debug] Creating TransactionPanelWidget at ({}, {}) size {}x{}", 
            buyX, layout.contentY, buyW, listH);
        
        // The buy pane's view uses the selected row's unit price but the item's total available
        // quantity.
        transactionWidget = new TransactionPanelWidget(
            buyX, layout.contentY, buyW, listH,
            font,
            () -> selectedListingRow != null && selectedAggregatedListing != null ? 
                new MarketEntryView(
                    selectedAggregatedListing.getDisplayStack(),
                    selectedListingRow.getUnitPrice(),
                    selectedAggregatedListing.getTotalAvailable()
                ) : null,
            this::onBuyClicked
        );
        
        // Fixes this shared panel in buy mode for this tab.
        transactionWidget.setMode(TransactionPanelWidget.Mode.BUY);
        // The buy pane reads the synced credits cache through this supplier, so the balance that
        // RequestCreditsC2S brings back shows at once.
        transactionWidget.setCreditsSupplier(SyncCreditsS2C.ClientCreditsCache::getCredits);
        // Falls back to an empty list rather than null when no item is selected.
        transactionWidget.setSellerListingsSupplier(() -> 
            selectedAggregatedListing != null ? selectedAggregatedListing.getRowsSortedByPrice() : new ArrayList<>()
        );
    }
    
    /**
     * Converts cached aggregated listings to grid entries, applying category filters
     */
    private List<MarketEntryView> getFilteredAggregatedEntries() {
        // Check if data has changed since last load
        ListTag currentOrders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        // The freshness check compares both the order count and a sync version, so a sync that
        // changes orders without changing their number still triggers a reload.
        long currentSyncVersion = MarketDataFreshnessTracker.getSyncVersion();
        // For example, 12 orders before and after but a version going from 4 to 5 still counts as
        // a change.
        boolean dataChanged = (currentOrders.size() != lastKnownOrderCount) || (currentSyncVersion != lastKnownSyncVersion);
        
        // The reload runs inside the grid's entry pull, so fresh data appears the next time the
        // grid asks for entries after a sync.
        if (dataChanged) {
            LOGGER.info("[Browse Data] Data changed: orderCount {} -> {}, syncVersion {} -> {}, reloading listings", 
                lastKnownOrderCount, currentOrders.size(), lastKnownSyncVersion, currentSyncVersion);
            // The listings reload first, and the trackers are updated after it, so they record the
            // data the cached listings were built from.
            loadAggregatedListings();
            lastKnownOrderCount = currentOrders.size();
            lastKnownSyncVersion = currentSyncVersion;
            
            // Refresh the selection against the reloaded data, or clear it if the item is gone
            if (selectedAggregatedListing != null) {
                // The lookup uses the item key because the reload created new AggregatedListing
                // objects. Keeping the old reference would show stale sellers and quantities.
                String selectedKey = selectedAggregatedListing.getItemKey();
                AggregatedListing refreshedSelection = cachedAggregatedListings.stream()
                    .filter(agg -> agg.getItemKey().equals(selectedKey))
                    .findFirst()
                    .orElse(null);
                
                if (refreshedSelection != null) {
                    selectedAggregatedListing = refreshedSelection;
                    // The row resets to the new cheapest one, so a seller the player picked by
                    // hand is replaced after any data change.
                    selectedListingRow = refreshedSelection.getCheapestRow();
                    // Update seller listings widget with refreshed data
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(refreshedSelection.getRowsSortedByPrice());
                    }
                } else {
                    // The item has no open orders left, so the selection, seller list and focus
                    // widget are all cleared.
                    selectedAggregatedListing = null;
                    selectedListingRow = null;
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(new ArrayList<>());
                    }
                    if (itemFocusWidget != null) {
                        itemFocusWidget.reset();
                    }
                }
            }
        }
        
        // Built fresh on every call, so filter changes take effect on the next pull without any
        // cache of their own.
        List<MarketEntryView> entries = new ArrayList<>();
        
        // Convert aggregated listings to MarketEntryView for the grid
        for (AggregatedListing aggregated : cachedAggregatedListings) {
            // Apply category filter
            if (activeCategory != CategoryIconRail.Category.ALL) {
                // Create a temporary MarketEntryView for category matching
                MarketEntryView tempView = new MarketEntryView(aggregated.getDisplayStack(), 0L, 0);
                // The probe view has price 0 and quantity 0, so the category test gets only this
                // listing's display stack.
                boolean matches = CategoryMatcher.matchesCategory(tempView, activeCategory);
                if (!matches) {
                    continue;
                }
            }
            
            // Create MarketEntryView for display with formatted item name
            MarketEntryView entry = new MarketEntryView(
                aggregated.getDisplayStack(),
                aggregated.getDisplayStack().m_41786_(),
                aggregated.getMinPrice(),
                aggregated.getTotalAvailable(),
                null,
                aggregated.getItemKey() // Use aggregated key as entry ID
            );
            
            // The entry's id is the aggregated item key, which onAggregatedListingSelected uses to
            // find the cached listing again.
            entries.add(entry);
        }
        
        // The count logged is after filtering, so it can be smaller than the number of cached
        // listings.
        LOGGER.debug("Filtered {} aggregated entries for category {}", entries.size(), activeCategory.label);
        // With no cached listings or no matches, an empty list is returned.
        return entries;
    }
    
    /**
     * Load and aggregate marketplace listings by item identity key
     */
    private void loadAggregatedListings() {
        // Keyed by identity key, so orders for the same item from many sellers fold into one
        // listing with one row per order.
        Map<String, AggregatedListing> aggregationMap = new HashMap<>();
        
        // This outer catch covers failures reading the cache itself. Per-order failures are caught
        // inside the loop.
        try {
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            LOGGER.info("[Browse Data] Loading aggregated listings: {} orders in cache", orders.size());
            
            for (int i = 0; i < orders.size(); i++) {
                // Each order is read as a compound tag by index.
                CompoundTag orderNbt = orders.m_128728_(i);
                
                // A failure on one order is logged and that order is left out, while the rest
                // still aggregate.
                try {
                    String itemId = orderNbt.m_128461_("itemId");
                    long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    String orderId = orderNbt.m_128461_("orderId");
                    // The seller's UUID is stored on the row with the seller name and order id.
                    UUID sellerUUID = orderNbt.m_128342_("playerUUID");
                    
                    // Subtract filledQuantity from total quantity
                    int availableQty = (int)(quantity - filledQuantity);
                    
                    // Available quantity is total minus filled. For example, 64 listed with 60
                    // filled leaves 4. Only the first 8 characters of the order id are logged.
                    LOGGER.info("[Browse Data] Order {}: {} - Total: {}, Filled: {}, Available: {}, Price: {}",
                        orderId.substring(0, 8), itemId, quantity, filledQuantity, availableQty, pricePerUnit);
                    
                    // Skip orders with no available quantity
                    if (availableQty <= 0) {
                        // Orders with nothing left, or with more filled than listed, never reach
                        // the grid.
                        LOGGER.info("[Browse Data] Skipping order {} - fully filled", orderId.substring(0, 8));
                        continue;
                    }
                    
                    // Create ItemStack from order NBT
                    ItemStack displayStack = createItemStackFromOrder(orderNbt, itemId);
                    // The key comes from the rebuilt stack, so two orders merge only when their
                    // stacks give the same key.
                    String itemKey = ItemStackIdentity.getIdentityKey(displayStack);
                    
                    // Get or create aggregated listing for this item type
                    AggregatedListing aggregated = aggregationMap.get(itemKey);
                    // The first order seen for a key supplies the display stack for the whole
                    // aggregate.
                    if (aggregated == null) {
                        aggregated = new AggregatedListing(displayStack, itemKey);
                        aggregationMap.put(itemKey, aggregated);
                        LOGGER.info("[Browse Data] Created new aggregation for {} (fingerprint: {})", 
                            itemId, ItemStackIdentity.getFingerprint(displayStack));
                    }
                    
                    // Missing names become "Unknown".
                    String sellerName = orderNbt.m_128441_("playerName") ? orderNbt.m_128461_("playerName") : "Unknown";
                    // Names longer than 12 characters are cut to an 80-pixel width with the tab's
                    // font, and "..." is added.
                    if (sellerName.length() > 12) {
                        sellerName = font.m_92834_(sellerName, 80) + "...";
                    }
                    
                    // Each surviving order adds one row with its available quantity and unit
                    // price.
                    aggregated.addListing(sellerName, availableQty, pricePerUnit, orderId, sellerUUID);
                    
                    LOGGER.debug("Added listing: {} x{} at {} per unit from {}", itemId, availableQty, pricePerUnit, sellerName);
                    
                } catch (Exception e) {
                    // Only the exception message is logged, without the stack trace.
                    LOGGER.warn("Failed to process order NBT at index {}: {}", i, e.getMessage());
                }
            }
            
        } catch (Exception e) {
            // Listings added before an outer failure are still kept below.
            LOGGER.warn("Failed to load aggregated marketplace listings: {}", e.getMessage());
        }
        
        // Replaced as a new list even after errors. The order follows HashMap iteration, so it is
        // not sorted by price or name.
        cachedAggregatedListings = new ArrayList<>(aggregationMap.values());
        LOGGER.debug("Cached {} aggregated listings after loading", cachedAggregatedListings.size());
    }

    /**
     * Resolves the id through the client level's registry access. A missing level, an unknown id
     * or a failed parse all give the same fallback stack, so callers always get a stack back.
     */
    private ItemStack createItemStackFromId(String itemId) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            // Without a loaded level there is no registry access to look the item up in.
            if (minecraft.f_91073_ == null) {
                LOGGER.warn("Level is null, cannot get item registry");
                return new ItemStack(Items.f_42127_);
            }
            
            Registry<Item> itemRegistry = minecraft.f_91073_.m_9598_().m_175515_(Registries.f_256913_);
            // A malformed id throws here and reaches the catch below.
            ResourceLocation resourceLocation = new ResourceLocation(itemId);
            Optional<Item> itemOptional = itemRegistry.m_6612_(resourceLocation);
            
            // An id not found in the registry falls back like the other failure cases.
            return itemOptional.map(ItemStack::new).orElse(new ItemStack(Items.f_42127_));
        } catch (Exception e) {
            LOGGER.warn("Failed to parse item ID '{}': {}", itemId, e.getMessage());
            return new ItemStack(Items.f_42127_);
        }
    }

    /**
     * Create ItemStack from order NBT, preserving full identity when available
     */
    private ItemStack createItemStackFromOrder(CompoundTag orderNbt, String itemId) {
        // Prefers the full stack saved with the order, so the rebuilt stack keeps the data the
        // identity key depends on. It falls back to the bare id when that data is absent, empty,
        // or rebuilds to an empty stack.
        try {
            // Try to use stored ItemStack NBT first
            if (orderNbt.m_128441_("itemStackNBT")) {
                // The stored tag is used only if it exists and is non-empty. Otherwise control
                // drops to the id fallback.
                CompoundTag storedNBT = orderNbt.m_128469_("itemStackNBT");
                if (!storedNBT.m_128456_()) {
                    ItemStack restoredStack = ItemStack.m_41712_(storedNBT);
                    // A restored stack that is empty is not trusted and also takes the id
                    // fallback.
                    if (!restoredStack.m_41619_()) {
                        return restoredStack;
                    }
                }
            }
            
            // Fallback: Create ItemStack from item ID only
            return createItemStackFromId(itemId);
            
        } catch (Exception e) {
            LOGGER.warn("Failed to parse ItemStack NBT for '{}': {}", itemId, e.getMessage());
            // A parse error in stored data still yields an item built from the plain id.
            return createItemStackFromId(itemId);
        }
    }
    
    /**
     * Handle category selection
     */
    private void onCategorySelected(CategoryIconRail.Category category) {
        // Switching category drops the selection, so the seller list and buy pane do not keep
        // showing an item the new filter may hide.
        activeCategory = category;
        selectedAggregatedListing = null;
        selectedListingRow = null;
        
        // Reset UI state
        if (gridWidget != null) {
            // The grid's own highlight is cleared to match the cleared fields.
            gridWidget.clearSelection();
        }
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }
        
        LOGGER.debug("Category selected: {}", category.label);
    }
    
    /**
     * Handle aggregated listing selection from grid
     */
    private void onAggregatedListingSelected(MarketEntryView entry) {
        // Find the aggregated listing that corresponds to this entry
        selectedAggregatedListing = cachedAggregatedListings.stream()
            .filter(agg -> agg.getItemKey().equals(entry.getEntryId()))
            .findFirst()
            .orElse(null);
            
        // If no cached listing has the entry's id, the aggregated selection becomes null and the
        // buy pane's supplier returns null, even though the old row is still held.
        if (selectedAggregatedListing != null) {
            // Auto-select cheapest listing
            selectedListingRow = selectedAggregatedListing.getCheapestRow();
            
            // Update seller listings widget
            if (sellerListingsWidget != null) {
                // The seller list gets rows sorted by price, which matches the cheapest row chosen
                // just above.
                sellerListingsWidget.setListings(selectedAggregatedListing.getRowsSortedByPrice());
            }
            
            // Reset transaction panel for new item selection
            transactionWidget.reset();
            
            // Clear focus widget state when selecting new item
            if (itemFocusWidget != null) {
                // The transaction panel and focus widget both reset, so quantities typed for the
                // previous item are not carried over.
                itemFocusWidget.reset();
            }
            
            // Request fresh browse data when selecting item to ensure latest order counts
            NetworkHandler.sendToServer(new RequestBrowseDataC2S());
            
            // Request current credits from server
            NetworkHandler.sendToServer(new RequestCreditsC2S());
            
            // The browse and credits requests above go out on every selection. When the browse
            // reply changes the cache, the next grid pull reloads the listings and re-binds this
            // selection by key.
            LOGGER.debug("Aggregated listing selected: {} with {} sellers", 
                selectedAggregatedListing.getDisplayStack().m_41786_().getString(),
                selectedAggregatedListing.getRowsSortedByPrice().size());
        }
    }
    
    /**
     * Handle specific seller row selection
     */
    private void onListingRowSelected(AggregatedListing.ListingRow row) {
        // Only the row changes here. The aggregated listing stays, and the transaction panel is
        // reset on each row change.
        selectedListingRow = row;
        transactionWidget.reset();
        
        LOGGER.debug("Selected listing row: {} x{} at {} per unit", row.getSellerName(), row.getQty(), row.getUnitPrice());
    }
    
    /**
     * Handle buy button click, choosing a single-seller or multi-seller purchase
     */
    private void onBuyClicked() {
        // Validates the selection and quantity, then sends exactly one purchase packet or stops
        // early. A refresh is requested afterwards unless the check ended early.
        LOGGER.info("[Buy Debug] onBuyClicked called");
        
        // Both halves of the selection are needed: the row supplies the seller and unit price, and
        // the listing supplies totals and identity.
        if (selectedListingRow == null) {
            LOGGER.warn("[Buy Debug] No listing row selected!");
            return;
        }
        
        if (selectedAggregatedListing == null) {
            LOGGER.warn("[Buy Debug] No aggregated listing selected!");
            return;
        }
        
        int requestedQuantity = transactionWidget.getQuantity();
        // Zero or negative quantities from the panel send nothing and request no refresh.
        if (requestedQuantity <= 0) {
            LOGGER.warn("[Buy Debug] Invalid quantity: {}", requestedQuantity);
            return;
        }
        
        // Use actual selected seller's quantity as threshold
        int selectedSellerQty = selectedListingRow.getQty();
        // Multi-seller is chosen only when the request exceeds the selected row's quantity and
        // other rows hold more. With the selected row at 4 and 10 in total, a request of 5 or more
        // goes multi-seller and 4 stays single-seller. With only one seller, the total equals that
        // row, so the request always stays single-seller.
        boolean needsMultiSellerPurchase = requestedQuantity > selectedSellerQty && 
                                         selectedAggregatedListing.getTotalAvailable() > selectedSellerQty;
        
        // The threshold is the selected row's quantity, not the cheapest row's, so choosing a
        // smaller seller makes the multi-seller path easier to trigger.
        LOGGER.info("[Buy Logic] Requested: {}, Selected seller has: {}, Total available: {}, Using multi-seller: {}", 
            requestedQuantity, selectedSellerQty, selectedAggregatedListing.getTotalAvailable(), needsMultiSellerPurchase);
        
        // The price cap sent is the highest unit price among all rows. With rows at 5, 7 and 9 the
        // cap is 9. If no rows are present, the selected row's price is used.
        if (needsMultiSellerPurchase) {
            // Use MultiSellerPurchaseC2S for distributed seller purchases
            long maxPrice = selectedAggregatedListing.getRowsSortedByPrice().stream()
                .mapToLong(AggregatedListing.ListingRow::getUnitPrice)
                .max()
                .orElse(selectedListingRow.getUnitPrice());
            
            // Get Minecraft item ID for multi-seller purchase
            String plainItemId = BuiltInRegistries.f_257033_.m_7981_(selectedAggregatedListing.getDisplayStack().m_41720_()).toString();
            
            // The packet carries both the plain registry id of the display item and the aggregated
            // identity key, along with the quantity and the price cap.
            LOGGER.info("[Buy Debug] Multi-seller purchase - Item: {}, Qty: {}, MaxPrice: {}", 
                plainItemId, requestedQuantity, maxPrice);
                
            // A failed send is logged and the refresh requests below still go out.
            try {
                NetworkHandler.sendToServer(new MultiSellerPurchaseC2S(plainItemId, selectedAggregatedListing.getItemKey(), requestedQuantity, maxPrice));
                LOGGER.info("[Buy Debug] Multi-seller packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send multi-seller packet", e);
            }
            
        } else {
            // Use BuyOrderC2S for single seller purchase
            long originalUnitPrice = selectedListingRow.getUnitPrice();
            
            // Calculate total cost
            long totalCost = originalUnitPrice * requestedQuantity;
            
            // Check if player has enough credits
            playerCredits = SyncCreditsS2C.ClientCreditsCache.getCredits();
            // The check uses the client credits cache. For example, 4 units at 25 cost 100, so a
            // balance of 80 stops here.
            if (playerCredits < totalCost) {
                // A non-local player gets no message, but the purchase still stops.
                if (player instanceof LocalPlayer) {
                    LocalPlayer lp = (LocalPlayer) player;
                    lp.m_5661_(
                        Component.m_237113_("Sorry, you don't have enough credits for this purchase!")
                            .m_130940_(ChatFormatting.RED), false);
                    lp.m_5661_(
                        Component.m_237113_("Need: " + totalCost + " cr | Have: " + playerCredits + " cr")
                            .m_130940_(ChatFormatting.YELLOW), false);
                }
                // Returning here skips the refresh requests at the end of this method.
                return;
            }
            
            LOGGER.info("[Buy Debug] Single-seller purchase - Item: {}, Seller: {}, OrderId: {}, Qty: {}, Unit Price: {}, Total: {}", 
                selectedAggregatedListing.getDisplayStack().m_41786_().getString(),
                selectedListingRow.getSellerName(),
                selectedListingRow.getOrderId(),
                requestedQuantity,
                originalUnitPrice,
                totalCost);
            
            try {
                // Only the order id and quantity go to the server, so the unit price and cost used
                // above stay on the client.
                NetworkHandler.sendToServer(new BuyOrderC2S(selectedListingRow.getOrderId(), requestedQuantity));
                LOGGER.info("[Buy Debug] Single-seller packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send single-seller packet", e);
            }
        }
        
        // Force immediate refresh after purchase attempt
        LOGGER.info("[Buy Debug] Forcing market data refresh after purchase attempt");
        // The refresh follows either branch, even when the send failed, so the grid and balance
        // catch up with whatever the server did.
        NetworkHandler.sendToServer(new RequestBrowseDataC2S());
        NetworkHandler.sendToServer(new RequestCreditsC2S());
    }
    
    @Override
    public void onTabActivated() {
        // Request fresh browse data from server when tab becomes active
        LOGGER.debug("Browse tab activated - requesting fresh browse data from server");
        // Requested before the reset below. The reply arrives later and is picked up by the grid's
        // freshness check.
        NetworkHandler.sendToServer(new RequestBrowseDataC2S());
        
        // Clear any existing selection to ensure fresh state
        selectedAggregatedListing = null;
        // Every activation starts with no item selected, even when returning to this tab.
        selectedListingRow = null;
        if (gridWidget != null) {
            gridWidget.clearSelection();
        }
        if (itemFocusWidget != null) {
            itemFocusWidget.reset();
        }
        if (sellerListingsWidget != null) {
            // The seller list is emptied to match the cleared selection.
            sellerListingsWidget.setListings(new ArrayList<>());
        }
        
        // Load credits from the synced client cache
        loadPlayerCredits();
    }
    
    /**
     * Load player's current credits and reset transaction state
     */
    private void loadPlayerCredits() {
        // Reads the synced cache only, with no server request, so the balance shown is whatever
        // was last synced.
        try {
            playerCredits = SyncCreditsS2C.ClientCreditsCache.getCredits();
        } catch (Exception e) {
            LOGGER.warn("Failed to load player credits: {}", e.getMessage());
            // Any failure reading the cache leaves the balance at 0.
            playerCredits = 0;
        }
        
        // Also reset transaction panel state
        if (transactionWidget != null) {
            // Null-checked because activation may come before initWidgets has built the panel.
            transactionWidget.reset();
        }
    }
    
    /**
     * Draws in order rail, grid, scroll bar, focus, sellers, buy pane, then both tooltips last, so
     * tooltips sit above every widget.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Category rail (icons)
        if (categoryRail != null) {
            categoryRail.render(gfx, mouseX, mouseY);
        }
        
        // Check if we have any data to display
        boolean hasData = cachedAggregatedListings != null && !cachedAggregatedListings.isEmpty();
        
        // Market grid
        if (gridWidget != null) {
            // The blank message depends on the unfiltered cache, so a category with no matches
            // shows an empty grid without the message.
            gridWidget.render(gfx, mouseX, mouseY, partialTick);
            
            // Render blank state message if no data
            if (!hasData) {
                String blankMessage = "No marketplace listings available";
                int messageWidth = font.m_92895_(blankMessage);
                int gridCenterX = gridWidget.getX() + gridWidget.getWidth() / 2;
                int gridCenterY = gridWidget.getY() + gridWidget.getHeight() / 2;
                // The message is centered on the grid. For a grid at x 10 and 200 wide with a
                // 150-pixel message, the message starts at x 35.
                int messageX = gridCenterX - messageWidth / 2;
                int messageY = gridCenterY;
                
                // Drawn in grey, with no shadow.
                gfx.m_280056_(font, blankMessage, messageX, messageY, 0x808080, false);
            }
        }
        
        // Scrollbar
        if (scrollBarWidget != null) {
            scrollBarWidget.render(gfx, mouseX, mouseY, partialTick);
        }
        
        // Item focus (top of second column)
        if (itemFocusWidget != null) {
            itemFocusWidget.render(gfx, mouseX, mouseY);
        }
        
        // Seller listings (bottom of second column)
        if (sellerListingsWidget != null) {
            sellerListingsWidget.render(gfx, mouseX, mouseY);
        }
        
        // Transaction panel (buy pane)
        if (transactionWidget != null) {
            transactionWidget.render(gfx, mouseX, mouseY, partialTick);
        }
        
        // Category rail tooltip should render on top of everything else
        if (categoryRail != null) {
            // The rail's tooltip comes after all widgets so no panel covers it.
            categoryRail.renderTooltip(gfx, mouseX, mouseY);
        }
        
        // Grid hover tooltip - rendered last so it draws over the other widgets
        if (gridWidget != null) {
            MarketEntryView hoveredEntry = gridWidget.getHoveredEntry(mouseX, mouseY);
            // An item tooltip for the hovered entry is drawn 10 pixels right of and below the
            // cursor.
            if (hoveredEntry != null && !hoveredEntry.isEmpty()) {
                // Position tooltip near mouse cursor with some offset
                int tooltipX = mouseX + 10;
                int tooltipY = mouseY + 10;
                
                gfx.m_280153_(font, hoveredEntry.getDisplayStack(), tooltipX, tooltipY);
            } else {
                // Fallback to default hover label if no entry is hovered
                gridWidget.renderHoverLabel(gfx, mouseX, mouseY);
            }
        }
    }
    
    /**
     * Offers the scroll to the transaction panel, then the sellers, then the focus widget, then
     * the grid. The first widget that handles it stops the chain.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Check transaction panel first (for quantity scrolling)
        if (transactionWidget != null && transactionWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        
        // Check seller listings (for scrolling through sellers)
        if (sellerListingsWidget != null && sellerListingsWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        
        // Check item focus
        if (itemFocusWidget != null && itemFocusWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        
        // Then grid
        return gridWidget != null && gridWidget.mouseScrolled(mouseX, mouseY, delta);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks go to the rail, then the transaction panel, then the sellers, the grid and the
        // scroll bar, and stop at the first widget that handles them. The focus widget gets no
        // clicks here.
        LOGGER.info("[Buy Debug] mouseClicked at ({}, {}) button {}", mouseX, mouseY, button);
        
        if (transactionWidget != null) {
            LOGGER.info("[Buy Debug] TransactionWidget exists");
        }

        if (categoryRail != null && categoryRail.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Category rail handled click");
            return true;
        }

        // Then transaction panel
        if (transactionWidget != null) {
            boolean result = transactionWidget.mouseClicked(mouseX, mouseY, button);
            LOGGER.info("[Buy Debug] Transaction widget click result: {}", result);
            if (result) {
                return true;
            }
        }
        
        // Check seller listings
        if (sellerListingsWidget != null && sellerListingsWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Seller listings widget handled click");
            return true;
        }
        
        // Then grid
        if (gridWidget != null && gridWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Grid widget handled click");
            return true;
        }
        if (scrollBarWidget != null && scrollBarWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Scroll bar handled click");
            return true;
        }
        
        LOGGER.info("[Buy Debug] No widget handled the click");
        return false;
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go only to the scroll bar, which handles dragging its thumb.
        return scrollBarWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases also go only to the scroll bar, which ends its drag there.
        return scrollBarWidget.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Calculate accurate total price for the requested quantity, filling from the cheapest sellers first
     */
    private long calculateAccurateTotalPrice(int requestedQuantity) {
        // Prices a quantity by filling from the cheapest rows first. Rows of 3 at 10 and 5 at 12
        // make a request of 6 cost 30 + 36 = 66.
        if (selectedAggregatedListing == null) return 0L;
        
        List<AggregatedListing.ListingRow> sellers = selectedAggregatedListing.getRowsSortedByPrice();
        // With no rows, the minimum price times the quantity is used instead.
        if (sellers == null || sellers.isEmpty()) {
            // Fallback to simple calculation
            return selectedAggregatedListing.getMinPrice() * requestedQuantity;
        }
        
        long totalCost = 0L;
        int remainingQty = requestedQuantity;
        
        for (AggregatedListing.ListingRow seller : sellers) {
            // Once the request is covered, the more expensive rows are skipped.
            if (remainingQty <= 0) break;
            
            int qtyFromThisSeller = Math.min(remainingQty, seller.getQty());
            totalCost += qtyFromThisSeller * seller.getUnitPrice();
            remainingQty -= qtyFromThisSeller;
        }
        
        // If the request exceeds all rows combined, the units beyond the total add nothing to the
        // cost.
        return totalCost;
    }
}
