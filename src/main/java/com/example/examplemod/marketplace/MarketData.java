/*
 * Holds every marketplace order as level saved data, keyed two ways: a flat map from order id to
 * order, and a per-item map of MarketOrderBook instances that each order is also added to.
 * addOrder fills both maps and enforces a cap of 20 active SELL orders per player. Methods that
 * change the maps call m_77762_ afterwards. m_7176_ writes only the flat list, and load rebuilds
 * the books from it. rebuildSellerIndexes then reconciles the loaded orders with slot records in
 * PlayerMarketListings.
 */
package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class MarketData extends SavedData {
    private static final String FILE_NAME = "marketplace_data";

    private final Map<String, MarketOrderBook> orderBooks = new HashMap<>();
    private final Map<String, MarketOrder> allOrders = new HashMap<>();

    /**
     * Passes load as the reader for existing data and the no-argument constructor as the factory
     * for a fresh instance, both under FILE_NAME.
     */
    public static MarketData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
            MarketData::load,
            MarketData::new,
            FILE_NAME
        );
    }

    public void addOrder(MarketOrder order) {
        // Enforce 20 listing limit per player for SELL orders at the data level
        if (order.getType() == MarketOrder.OrderType.SELL) {
            java.util.UUID playerUUID = order.getPlayerUUID();

            // Count current active SELL listings for this player
            long playerActiveListings = allOrders.values().stream()
                .filter(o -> o.getPlayerUUID().equals(playerUUID))
                .filter(o -> o.getType() == MarketOrder.OrderType.SELL)
                .filter(MarketOrder::isActive)
                .count();

            // The count covers only stored, active SELL orders from the same player. The incoming
            // order's own status is not checked, so any SELL order is refused once 20 are active.
            // The caller gets no return value or exception, only this log line.
            if (playerActiveListings >= 20) {
                org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
                LOGGER.error("[Market] CRITICAL: Player {} attempting to exceed 20 listing limit (currently has {}). Order {} rejected!",
                    playerUUID, playerActiveListings, order.getOrderId());
                return;
            }
        }

        // put replaces any stored order with the same id in the flat map, while the book is handed
        // the order through its own addOrder.
        allOrders.put(order.getOrderId(), order);

        String itemId = order.getItemId();
        // A book is created on first use of an item id, with MarketOrderBook::new receiving that
        // id.
        MarketOrderBook book = orderBooks.computeIfAbsent(itemId, MarketOrderBook::new);
        book.addOrder(order);

        this.m_77762_();
    }

    public MarketOrderBook getOrderBook(String itemId) {
        // getOrDefault builds a new empty book on every call, even when one exists. For an unknown
        // item the returned book is not stored, so orders added to it are not tracked here.
        return orderBooks.getOrDefault(itemId, new MarketOrderBook(itemId));
    }

    public List<MarketOrder> getSellOrders(String itemId) {
        MarketOrderBook book = orderBooks.get(itemId);
        // Unlike getOrderBook, a missing book yields a plain empty list here.
        return book != null ? book.getActiveSellOrders() : new ArrayList<>();
    }

    public MarketOrder getOrder(String orderId) {
        return allOrders.get(orderId);
    }

    public Collection<MarketOrder> getAllOrders() {
        // Returns the map's live values view, so later changes show through it, and removing from
        // it removes from the map.
        return allOrders.values();
    }

    public List<MarketOrder> getPlayerOrders(UUID playerUUID) {
        List<MarketOrder> result = new ArrayList<>();
        // No filter except the player id is applied, so orders of both types and every status,
        // including cancelled and filled ones, are returned.
        for (MarketOrder order : allOrders.values()) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                result.add(order);
            }
        }
        return result;
    }

    public void cancelOrder(String orderId) {
        // The order is removed from both maps rather than marked cancelled. An unknown id changes
        // nothing and does not call m_77762_.
        MarketOrder order = allOrders.remove(orderId);
        if (order != null) {
            MarketOrderBook book = orderBooks.get(order.getItemId());
            if (book != null) {
                book.removeOrder(orderId);
            }
            this.m_77762_();
        }
    }

    /**
     * Clear all market orders (admin command)
     */
    public void clearAllOrders() {
        // Both maps are emptied, but PlayerMarketListings is not touched, so any slot records held
        // there stay as they are.
        allOrders.clear();
        orderBooks.clear();
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        // Only the flat order map is written; the per-item books are derived again by load.
        ListTag ordersList = new ListTag();
        for (MarketOrder order : allOrders.values()) {
            ordersList.add(order.serializeNBT());
        }
        nbt.m_128365_("orders", ordersList);
        return nbt;
    }

    /**
     * Rebuild seller indexes after loading orders from disk
     * This populates PlayerMarketListings with the stored orders
     * Also assigns slots to orphaned orders, cancelling those that get no slot
     */
    public void rebuildSellerIndexes(net.minecraft.server.level.ServerLevel serverLevel) {
        PlayerMarketListings playerListings = PlayerMarketListings.get(serverLevel);

        // Collect all order ids by player
        Map<java.util.UUID, java.util.Set<String>> orderIdsByPlayer = new HashMap<>();

        // orderIdsByPlayer is filled only to count distinct players for the final log line.
        for (MarketOrder order : allOrders.values()) {
            java.util.UUID playerUUID = order.getPlayerUUID();
            String orderId = order.getOrderId();

            orderIdsByPlayer.computeIfAbsent(playerUUID, k -> new java.util.HashSet<>()).add(orderId);

            // Check if this order wasn't already properly indexed (orphaned order)
            int slotNumber = playerListings.getSlotByListingId(playerUUID, orderId);

            // -1 means no slot is recorded for this order. assignListing uses the same value when
            // no slot is free. Only live sell orders hold a slot.
            if (slotNumber == -1 && order.isActive() && order.getType() == MarketOrder.OrderType.SELL) {
                // This order has no slot assignment - assign one to enforce limits
                slotNumber = playerListings.assignListing(
                    playerUUID,
                    order.getItemId(),
                    (int) order.getQuantity(),
                    order.getPricePerUnit()
                );

                // A player whose slots are all taken gets -1 back. That order is cancelled in
                // place and stays in both maps with status CANCELLED.
                if (slotNumber == -1) {
                    // No free slot for this player, cancel this order
                    org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
                    LOGGER.warn("[Market] Cannot assign slot for orphaned order {} - cancelling order to enforce limit for player {}",
                        orderId, playerUUID);
                    order.cancel();
                } else {
                    // Successfully assigned slot
                    playerListings.setSlotOrderId(playerUUID, slotNumber, orderId);
                    order.setSlotNumber(slotNumber);

                    org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
                    LOGGER.info("[Market] Assigned orphaned order {} to slot {} for player {}",
                        orderId, slotNumber, playerUUID);
                }
                // Runs for each orphan handled, whether it got a slot or was cancelled.
                this.m_77762_();
            }
        }

        org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
        LOGGER.info("[Market] Rebuilt seller indexes for {} players", orderIdsByPlayer.size());
    }

    public static MarketData load(CompoundTag nbt) {
        MarketData data = new MarketData();
        // Reads the orders list with element type 10, the NBT compound tag type.
        ListTag ordersList = nbt.m_128437_("orders", 10);

        for (int i = 0; i < ordersList.size(); i++) {
            CompoundTag orderTag = ordersList.m_128728_(i);
            MarketOrder order = MarketOrder.deserializeNBT(orderTag);
            // Loading goes through addOrder, so the 20-listing check also applies here. An active
            // SELL order beyond a player's 20th is left out of the loaded data.
            data.addOrder(order);
        }

        return data;
    }

    /**
     * Broadcast market updates to all connected players with logging
     */
    public static void broadcastMarketUpdate(net.minecraft.server.level.ServerLevel serverLevel, String reason) {
        MarketData marketData = MarketData.get(serverLevel);
        // The logged count comes from m_11309_, while the loop sends to each player in m_11314_.
        // Every player gets its own SyncBrowseDataS2C built from the whole MarketData.
        int playerCount = serverLevel.m_7654_().m_6846_().m_11309_();

        org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
        LOGGER.info("[Market Sync] Broadcasting market update to all {} players - Reason: {}",
                   playerCount, reason);

        for (net.minecraft.server.level.ServerPlayer player : serverLevel.m_7654_().m_6846_().m_11314_()) {
            com.example.examplemod.network.NetworkHandler.sendToPlayer(player,
                new com.example.examplemod.network.SyncBrowseDataS2C(marketData));
        }
    }
}
