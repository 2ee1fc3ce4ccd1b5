/*
 * Collects the rows added through addListing and answers summary questions about them: lowest unit
 * price, total quantity and the cheapest row. The price-sorted view is built lazily and cached,
 * and every addListing drops the cache, so a read after an add always sees the new row.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * One Browse grid entry: every active sell order whose item has the same identity key, one row
 * per order.
 */
public class AggregatedListing {
    private final ItemStack displayStack;
    private final String itemKey;
    private final List<ListingRow> rows = new ArrayList<>();
    /**
     * Null means the cache must be rebuilt; it holds the same ListingRow objects as rows, in price
     * order.
     */
    private List<ListingRow> sortedRows;

    public AggregatedListing(ItemStack displayStack, String itemKey) {
        this.displayStack = displayStack.m_255036_(1);
        this.itemKey = itemKey;
    }

    public void addListing(String sellerName, int qty, long unitPrice, String orderId, UUID sellerUUID) {
        rows.add(new ListingRow(sellerName, qty, unitPrice, orderId, sellerUUID));
        // Dropping the cache here keeps getRowsSortedByPrice and getCheapestRow consistent with
        // rows.
        sortedRows = null;
    }

    public ItemStack getDisplayStack() {
        return displayStack;
    }

    public String getItemKey() {
        return itemKey;
    }

    public long getMinPrice() {
        // Returns 0 when there are no rows, which cannot be told apart from a real price of 0.
        return rows.stream().mapToLong(ListingRow::getUnitPrice).min().orElse(0);
    }

    public int getTotalAvailable() {
        return rows.stream().mapToInt(ListingRow::getQty).sum();
    }

    /** Rows by unit price, cheapest first (ties keep insertion order); the same row objects each call. */
    public List<ListingRow> getRowsSortedByPrice() {
        if (sortedRows == null) {
            sortedRows = new ArrayList<>(rows);
            // List.sort is stable, which is why equal prices keep the order in which addListing
            // was called.
            sortedRows.sort(Comparator.comparingLong(ListingRow::getUnitPrice));
        }
        return sortedRows;
    }

    public ListingRow getCheapestRow() {
        List<ListingRow> sorted = getRowsSortedByPrice();
        // Null only when no row was ever added; otherwise it is the row whose price getMinPrice
        // reports.
        return sorted.isEmpty() ? null : sorted.get(0);
    }

    public static class ListingRow {
        private final String sellerName;
        private final int qty;
        private final long unitPrice;
        private final String orderId;
        private final UUID sellerUUID;

        public ListingRow(String sellerName, int qty, long unitPrice, String orderId, UUID sellerUUID) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.unitPrice = unitPrice;
            this.orderId = orderId;
            this.sellerUUID = sellerUUID;
        }

        public String getSellerName() { return sellerName; }
        public int getQty() { return qty; }
        public long getUnitPrice() { return unitPrice; }
        public String getOrderId() { return orderId; }
        public UUID getSellerUUID() { return sellerUUID; }
    }
}
