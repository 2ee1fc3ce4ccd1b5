package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The orders of one item id, keyed by order id. Not saved itself: MarketData rebuilds the books
 * from its orders on load.
 */
public class MarketOrderBook {
    private final String itemId;
    private final Map<String, MarketOrder> orders = new LinkedHashMap<>();

    public MarketOrderBook(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void addOrder(MarketOrder order) {
        orders.put(order.getOrderId(), order);
    }

    public void removeOrder(String orderId) {
        orders.remove(orderId);
    }

    /**
     * Active sell orders with something left, cheapest first; equal prices by age.
     */
    public List<MarketOrder> getActiveSellOrders() {
        List<MarketOrder> result = new ArrayList<>();
        for (MarketOrder order : orders.values()) {
            if (order.getType() == MarketOrder.OrderType.SELL && order.isActive() && order.getRemainingQuantity() > 0) {
                result.add(order);
            }
        }
        result.sort(Comparator.comparingLong(MarketOrder::getPricePerUnit).thenComparingLong(MarketOrder::getCreatedTime));
        return result;
    }
}
