/*
 * Models one buy or sell order. Its fixed terms are owner, item, price per unit and total
 * quantity; its changing progress is filled quantity, status, slot number and last modified time.
 * The public constructor starts a new order with a random id, zero fill and status ACTIVE. The
 * private constructor is used by deserializeNBT to restore every field. fill and cancel move the
 * status, and serializeNBT and deserializeNBT convert the full state to and from a CompoundTag.
 */
package com.example.examplemod.marketplace;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a buy or sell order in the marketplace
 */
public class MarketOrder {

    public enum OrderType {
        BUY,
        SELL
    }

    /**
     * isActive treats ACTIVE and PARTIALLY_FILLED as live and the other two as not.
     */
    public enum OrderStatus {
        ACTIVE,
        PARTIALLY_FILLED,
        FILLED,
        CANCELLED
    }

    private final String orderId;
    private final UUID playerUUID;
    private final String playerName;
    private final OrderType type;
    private final String itemId;
    private final CompoundTag itemStackNBT; // Complete ItemStack NBT
    private final long pricePerUnit;
    private final long quantity;
    private long filledQuantity;
    private final long createdTime;
    private long lastModified;
    private OrderStatus status;
    /**
     * Stays 0 for a new order until setSlotNumber is called.
     */
    private int slotNumber; // Which marketplace slot this order belongs to

    public MarketOrder(UUID playerUUID, String playerName, OrderType type, String itemId, CompoundTag itemStackNBT,
                      long pricePerUnit, long quantity) {
        // The id is a random UUID string, so two orders built from identical arguments still
        // differ.
        this.orderId = UUID.randomUUID().toString();
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        // A null item tag becomes an empty one, so getItemStackNBT and serializeNBT never see null
        // from either constructor.
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = 0;
        this.createdTime = System.currentTimeMillis();
        this.lastModified = this.createdTime;
        this.status = OrderStatus.ACTIVE;
    }

    private MarketOrder(String orderId, UUID playerUUID, String playerName, OrderType type, String itemId,
                       CompoundTag itemStackNBT, long pricePerUnit, long quantity, long filledQuantity,
                       long createdTime, long lastModified, OrderStatus status, int slotNumber) {
        this.orderId = orderId;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = filledQuantity;
        this.createdTime = createdTime;
        this.lastModified = lastModified;
        this.status = status;
        this.slotNumber = slotNumber;
    }

    public void fill(long amount) {
        long beforeFilled = this.filledQuantity;

        // The total is capped at quantity. For example, with quantity 10 and 8 filled, fill(5)
        // leaves 10 filled and logs Actual 2.
        this.filledQuantity = Math.min(this.filledQuantity + amount, this.quantity);
        this.lastModified = System.currentTimeMillis();

        long afterFilled = this.filledQuantity;
        long actualFilled = afterFilled - beforeFilled;

        // substring(0, 8) requires orderId to be at least 8 characters long, or it throws
        // StringIndexOutOfBoundsException.
        System.out.println(String.format(
            "[MarketOrder] FILL TRANSACTION - Order: %s, Thread: %s, Requested: %d, Actual: %d, Before: %d/%d, After: %d/%d",
            orderId.substring(0, 8), Thread.currentThread().getName(), amount, actualFilled,
            beforeFilled, this.quantity, afterFilled, this.quantity
        ));

        // Status follows the new total: FILLED once it reaches quantity, PARTIALLY_FILLED for any
        // smaller positive total, and unchanged while it is still 0, as with fill(0) on a fresh
        // order. The previous status, CANCELLED included, is not checked.
        if (this.filledQuantity >= this.quantity) {
            this.status = OrderStatus.FILLED;
        } else if (this.filledQuantity > 0) {
            this.status = OrderStatus.PARTIALLY_FILLED;
        }
    }

    /**
     * Only status and timestamp change; filledQuantity keeps its value.
     */
    public void cancel() {
        this.status = OrderStatus.CANCELLED;
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * For example, 10 ordered with 4 filled leaves 6.
     */
    public long getRemainingQuantity() {
        return this.quantity - this.filledQuantity;
    }

    public boolean isActive() {
        return this.status == OrderStatus.ACTIVE || this.status == OrderStatus.PARTIALLY_FILLED;
    }

    public boolean isFilled() {
        return this.status == OrderStatus.FILLED;
    }

    // Getters
    public String getOrderId() { return orderId; }
    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    public OrderType getType() { return type; }
    public String getItemId() { return itemId; }
    public CompoundTag getItemStackNBT() { return itemStackNBT; }
    public long getPricePerUnit() { return pricePerUnit; }
    public long getQuantity() { return quantity; }
    public long getFilledQuantity() { return filledQuantity; }
    /**
     * Remaining quantity times price per unit; for example, 6 left at 25 each gives 150. The long
     * product can overflow for very large values.
     */
    public long getRemainingCredits() { return getRemainingQuantity() * pricePerUnit; }
    public long getCreatedTime() { return createdTime; }
    public long getLastModified() { return lastModified; }
    public OrderStatus getStatus() { return status; }
    public int getSlotNumber() { return slotNumber; }

    // Setter for slot assignment
    public void setSlotNumber(int slotNumber) { this.slotNumber = slotNumber; }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // Each field is written under its own key, and the two enums are stored by name().
        tag.m_128359_("orderId", orderId);
        tag.m_128362_("playerUUID", playerUUID);
        // A null name is stored as Unknown, the same default deserializeNBT uses when the key is
        // missing.
        tag.m_128359_("playerName", playerName != null ? playerName : "Unknown");
        tag.m_128359_("type", type.name());
        tag.m_128359_("itemId", itemId);
        tag.m_128365_("itemStackNBT", itemStackNBT);
        tag.m_128356_("pricePerUnit", pricePerUnit);
        tag.m_128356_("quantity", quantity);
        tag.m_128356_("filledQuantity", filledQuantity);
        tag.m_128356_("createdTime", createdTime);
        tag.m_128356_("lastModified", lastModified);
        tag.m_128359_("status", status.name());
        tag.m_128405_("slotNumber", slotNumber);
        return tag;
    }

    public static MarketOrder deserializeNBT(CompoundTag tag) {
        // Fall back to defaults for keys missing from the tag
        int slotNum = tag.m_128441_("slotNumber") ? tag.m_128451_("slotNumber") : 0;
        String playerName = tag.m_128441_("playerName") ? tag.m_128461_("playerName") : "Unknown";
        CompoundTag itemNBT = tag.m_128441_("itemStackNBT") ? tag.m_128469_("itemStackNBT") : new CompoundTag();

        // type and status go through valueOf, which throws IllegalArgumentException for an unknown
        // name. That exception propagates out of MarketData.load, so renaming an enum constant
        // breaks loading of saved orders.
        return new MarketOrder(
            tag.m_128461_("orderId"),
            tag.m_128342_("playerUUID"),
            playerName,
            OrderType.valueOf(tag.m_128461_("type")),
            tag.m_128461_("itemId"),
            itemNBT,
            tag.m_128454_("pricePerUnit"),
            tag.m_128454_("quantity"),
            tag.m_128454_("filledQuantity"),
            tag.m_128454_("createdTime"),
            tag.m_128454_("lastModified"),
            OrderStatus.valueOf(tag.m_128461_("status")),
            slotNum
        );
    }
}
