/*
 * Records marketplace purchases as NBT compounds in level saved data, keyed by a random purchase
 * id. Each record carries two independent flags, one for the buyer and one for the seller, so each
 * side collects separately. getBuyerPurchases and getSellerSales list only records whose own flag
 * is still false, and markCollected and markSellerCollected set those flags. Records stay after
 * both sides collect, until clearAllPurchases empties the map; m_7176_ and load move the map to
 * and from a "purchases" list.
 */
package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PurchaseData extends SavedData {
    private static final String FILE_NAME = "marketplace_purchases";
    /**
     * HashMap iteration order is unspecified, so query results and the saved list are not ordered
     * by timestamp.
     */
    private final Map<String, CompoundTag> purchases;

    public static PurchaseData get(ServerLevel level) {
        return level.m_8895_().m_164861_(PurchaseData::load, PurchaseData::new, FILE_NAME);
    }

    public PurchaseData() {
        this.purchases = new HashMap<>();
    }

    /**
     * Each call creates a new record with a fresh random id, so recording the same sale twice
     * gives two records. The id is read back from the tag to use as the map key, and both flags
     * start false.
     */
    public void recordPurchase(UUID buyerUUID, UUID sellerUUID, String itemId, CompoundTag itemStackNBT, long quantity, long totalPrice, long timestamp) {
        CompoundTag purchaseTag = new CompoundTag();
        purchaseTag.m_128359_("purchaseId", UUID.randomUUID().toString());
        purchaseTag.m_128362_("buyer", buyerUUID);
        purchaseTag.m_128362_("seller", sellerUUID);
        purchaseTag.m_128359_("itemId", itemId);
        purchaseTag.m_128365_("itemStackNBT", itemStackNBT);
        purchaseTag.m_128356_("quantity", quantity);
        purchaseTag.m_128356_("totalPrice", totalPrice);
        purchaseTag.m_128356_("timestamp", timestamp);
        purchaseTag.m_128379_("collected", false);
        purchaseTag.m_128379_("sellerCollected", false);

        purchases.put(purchaseTag.m_128461_("purchaseId"), purchaseTag);
        m_77762_();
    }

    /**
     * Returns the m_6426_ result of every record for this buyer not yet marked collected, or an
     * empty list when there is none. The seller flag plays no part here.
     */
    public List<CompoundTag> getBuyerPurchases(UUID buyerUUID) {
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag purchase : purchases.values()) {
            if (purchase.m_128342_("buyer").equals(buyerUUID) && !purchase.m_128471_("collected")) {
                result.add(purchase.m_6426_());
            }
        }
        return result;
    }

    /**
     * Mirrors getBuyerPurchases using seller and sellerCollected, so a sale stays listed here
     * after the buyer has collected.
     */
    public List<CompoundTag> getSellerSales(UUID sellerUUID) {
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag purchase : purchases.values()) {
            if (purchase.m_128342_("seller").equals(sellerUUID) && !purchase.m_128471_("sellerCollected")) {
                result.add(purchase.m_6426_());
            }
        }
        return result;
    }

    /**
     * An unknown purchase id is ignored without an m_77762_ call. Marking a record a second time
     * sets the flag to true again.
     */
    public void markCollected(String purchaseId) {
        CompoundTag purchase = purchases.get(purchaseId);
        if (purchase != null) {
            purchase.m_128379_("collected", true);
            m_77762_();
        }
    }

    public void markSellerCollected(String purchaseId) {
        CompoundTag purchase = purchases.get(purchaseId);
        if (purchase != null) {
            purchase.m_128379_("sellerCollected", true);
            m_77762_();
        }
    }

    /**
     * Returns null for an unknown id and the m_6426_ result otherwise, whatever the state of
     * either flag.
     */
    public CompoundTag getPurchaseData(String purchaseId) {
        CompoundTag purchase = purchases.get(purchaseId);
        return purchase != null ? purchase.m_6426_() : null;
    }

    // Removes every recorded purchase, collected or not
    public void clearAllPurchases() {
        purchases.clear();
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag purchasesList = new ListTag();
        for (CompoundTag purchase : purchases.values()) {
            purchasesList.add(purchase);
        }
        tag.m_128365_("purchases", purchasesList);
        return tag;
    }

    public static PurchaseData load(CompoundTag tag) {
        PurchaseData data = new PurchaseData();
        ListTag purchasesList = tag.m_128437_("purchases", 10);
        for (int i = 0; i < purchasesList.size(); i++) {
            CompoundTag purchaseTag = purchasesList.m_128728_(i);
            // Records are keyed by their stored purchaseId, so if two saved tags share an id, only
            // the last one read is kept.
            data.purchases.put(purchaseTag.m_128461_("purchaseId"), purchaseTag);
        }
        return data;
    }
}
