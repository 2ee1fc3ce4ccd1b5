/*
 * Keeps, per player UUID, a fixed set of numbered listing slots in level saved data, so the
 * marketplace can cap how many listings a player has and find a listing's slot by its id. Each
 * per-player method goes through getPlayerSlots, which creates the player's 20 slots on first use.
 * A slot is occupied while it holds an item id: assignListing fills the lowest free slot,
 * setSlotOrderId ties it to an order id, and freeSlot or cleanupStaleSlots empty it and give it a
 * fresh random id. Changes are followed by m_77762_, and m_7176_ and load write and read the whole
 * map as NBT tags.
 */
package com.example.examplemod.marketplace;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class PlayerMarketListings extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Number of slots a player gets on first access; assignListing returns -1 once every one of
     * them holds an item.
     */
    private static final int SLOTS_PER_PLAYER = 20;

    /**
     * The outer key is the player and the inner key is the slot number, starting at 1. The inner
     * maps are LinkedHashMaps, so iteration runs in slot order and "first empty slot" means the
     * lowest-numbered one.
     */
    private final Map<UUID, Map<Integer, ListingSlot>> playerSlots;

    public static PlayerMarketListings get(ServerLevel level) {
        return level.m_8895_().m_164861_(PlayerMarketListings::load, PlayerMarketListings::new, "marketplace_player_listings");
    }

    public PlayerMarketListings() {
        this.playerSlots = new HashMap<>();
    }

    /**
     * Creates and stores 20 empty slots for an unseen player, so even read-only calls like getSlot
     * or hasAvailableSlots add an entry; they do not call m_77762_ for it.
     */
    private Map<Integer, ListingSlot> getPlayerSlots(UUID playerUUID) {
        return playerSlots.computeIfAbsent(playerUUID, k -> initializeSlots());
    }

    private Map<Integer, ListingSlot> initializeSlots() {
        Map<Integer, ListingSlot> slots = new LinkedHashMap<>();
        // Numbers run from 1 to 20 inclusive. Each empty slot still gets its own random listing
        // id, so getSlotByListingId never meets a null id in a fresh slot.
        for (int i = 1; i <= SLOTS_PER_PLAYER; i++) {
            slots.put(i, new ListingSlot(i, UUID.randomUUID().toString()));
        }
        return slots;
    }

    /**
     * Returns the slot number used, or -1 when no slot is empty. For example, with slots 1 and 2
     * occupied and slot 3 empty, the item goes into slot 3 and 3 is returned. The slot keeps its
     * current random listing id until setSlotOrderId replaces it.
     */
    public int assignListing(UUID playerUUID, String itemId, int quantity, long pricePerUnit) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);

        // Count EMPTY slots before assignment
        long emptySlots = slots.values().stream().mapToLong(slot -> slot.isEmpty() ? 1 : 0).sum();
        LOGGER.info("PlayerMarketListings - Before assignment: Player {} has {}/{} slots available", playerUUID, emptySlots, slots.size());

        // Log which slots are occupied
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            ListingSlot slot = entry.getValue();
            if (!slot.isEmpty()) {
                LOGGER.info("  Slot {} occupied: {} x{} @ {}", entry.getKey(), slot.itemId, slot.quantity, slot.pricePerUnit);
            }
        }

        // Find first empty slot and assign it
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            if (entry.getValue().isEmpty()) {
                ListingSlot slot = entry.getValue();
                slot.itemId = itemId;
                slot.quantity = quantity;
                slot.pricePerUnit = pricePerUnit;
                m_77762_();

                // Count EMPTY slots after assignment
                long emptyAfter = slots.values().stream().mapToLong(s -> s.isEmpty() ? 1 : 0).sum();
                LOGGER.info("PlayerMarketListings - Assigned {} to slot {} for player {} ({}/{} slots now available)", itemId, entry.getKey(), playerUUID, emptyAfter, slots.size());
                return entry.getKey();
            }
        }

        LOGGER.warn("PlayerMarketListings - All slots full for player {}", playerUUID);
        return -1; // No empty slots
    }

    public ListingSlot getSlot(UUID playerUUID, int slotNumber) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        return slots.get(slotNumber);
    }

    /**
     * Unknown slot numbers are ignored. A valid slot is cleared even if it was already empty, and
     * it still gets a new id and an m_77762_ call.
     */
    public void freeSlot(UUID playerUUID, int slotNumber) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        ListingSlot slot = slots.get(slotNumber);
        if (slot != null) {
            slot.itemId = null;
            slot.quantity = 0;
            slot.pricePerUnit = 0;
            slot.listingId = UUID.randomUUID().toString();
            m_77762_();
            LOGGER.info("PlayerMarketListings - Freed slot {} for player {}", slotNumber, playerUUID);
        }
    }

    /**
     * Only an occupied slot takes the order id, so a call before assignListing, or after the slot
     * is freed, changes nothing. Afterwards getSlotByListingId with this orderId finds the slot.
     */
    public void setSlotOrderId(UUID playerUUID, int slotNumber, String orderId) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        ListingSlot slot = slots.get(slotNumber);
        if (slot != null && !slot.isEmpty()) {
            slot.listingId = orderId;
            m_77762_();
            LOGGER.info("PlayerMarketListings - Set slot {} order ID to {} for player {}", slotNumber, orderId, playerUUID);
        }
    }

    /**
     * The list holds the stored slot objects themselves, in slot-number order, with empty ones
     * skipped. An unseen player gets an empty list after their slots are created.
     */
    public List<ListingSlot> getActiveListings(UUID playerUUID) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        List<ListingSlot> active = new ArrayList<>();
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                active.add(slot);
            }
        }
        return active;
    }

    /**
     * Counts the empty slots and logs each occupied one before answering. For a player seen for
     * the first time the answer is true, since all 20 new slots are empty.
     */
    public boolean hasAvailableSlots(UUID playerUUID) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        long emptySlots = slots.values().stream().mapToLong(slot -> slot.isEmpty() ? 1 : 0).sum();
        long totalSlots = slots.size();
        LOGGER.info("PlayerMarketListings - Player {} has {}/{} slots available", playerUUID, emptySlots, totalSlots);

        // Log which slots are occupied
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                LOGGER.info("  Slot {} occupied by {} (qty={})", slot.slotNumber, slot.itemId, slot.quantity);
            }
        }

        // Return true if there are empty slots
        return emptySlots > 0;
    }

    // Clean up stale slots that don't have corresponding active orders
    public void cleanupStaleSlots(UUID playerUUID, Collection<MarketOrder> activeOrders) {
        // Orders are matched to slots by player and slot number. For example, if this player has
        // orders on slots 2 and 5 and slots 2, 3 and 5 are occupied, only slot 3 is emptied. An
        // empty activeOrders collection empties every occupied slot of the player.
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);

        // Build set of active order IDs for this player
        Set<String> activeOrderIds = new HashSet<>();
        for (MarketOrder order : activeOrders) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                activeOrderIds.add(order.getOrderId());
            }
        }

        boolean cleaned = false;
        // Check each slot - if it's occupied but doesn't have an active order, free it
        for (ListingSlot slot : slots.values()) {
            if (!slot.isEmpty()) {
                boolean hasActiveOrder = false;
                // Check if this slot matches an active order by slot number
                for (MarketOrder order : activeOrders) {
                    // Orders of other players are skipped even when their slot number matches.
                    if (order.getPlayerUUID().equals(playerUUID) && order.getSlotNumber() == slot.slotNumber) {
                        hasActiveOrder = true;
                        break;
                    }
                }

                if (!hasActiveOrder) {
                    LOGGER.info("PlayerMarketListings - Cleaning stale slot {} for player {} (had {})", slot.slotNumber, playerUUID, slot.itemId);
                    slot.itemId = null;
                    slot.quantity = 0;
                    slot.pricePerUnit = 0;
                    // As in freeSlot, the old id no longer finds this slot.
                    slot.listingId = UUID.randomUUID().toString();
                    cleaned = true;
                }
            }
        }

        // m_77762_ runs once for the whole pass, and not at all when no slot was stale.
        if (cleaned) {
            m_77762_();
        }
    }

    /**
     * Scans in slot order and returns -1 when no slot of this player holds the id, including after
     * freeSlot or cleanupStaleSlots has replaced it.
     */
    public int getSlotByListingId(UUID playerUUID, String listingId) {
        Map<Integer, ListingSlot> slots = getPlayerSlots(playerUUID);
        for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
            if (entry.getValue().listingId.equals(listingId)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Writes one compound per known player under "players". Each holds the UUID under "player" and
     * every slot, empty ones included, under "slots"; load reads the same layout back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag playersList = new ListTag();
        for (Map.Entry<UUID, Map<Integer, ListingSlot>> playerEntry : playerSlots.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("player", playerEntry.getKey());

            ListTag slotsList = new ListTag();
            for (ListingSlot slot : playerEntry.getValue().values()) {
                slotsList.add(slot.save());
            }
            playerTag.m_128365_("slots", slotsList);
            playersList.add(playerTag);
        }
        tag.m_128365_("players", playersList);
        return tag;
    }

    public static PlayerMarketListings load(CompoundTag tag) {
        PlayerMarketListings listings = new PlayerMarketListings();
        ListTag playersList = tag.m_128437_("players", 10);
        for (int i = 0; i < playersList.size(); i++) {
            CompoundTag playerTag = playersList.m_128728_(i);
            UUID playerUUID = playerTag.m_128342_("player");

            // A LinkedHashMap keeps the saved slot order, so the lowest-first search in
            // assignListing behaves after a reload as it did before.
            Map<Integer, ListingSlot> slots = new LinkedHashMap<>();
            ListTag slotsList = playerTag.m_128437_("slots", 10);
            for (int j = 0; j < slotsList.size(); j++) {
                CompoundTag slotTag = slotsList.m_128728_(j);
                ListingSlot slot = ListingSlot.load(slotTag);
                // The map key comes from each tag's stored slotNumber. A loaded player keeps
                // exactly the slots that were saved, with no padding up to 20, and if two tags
                // share a number the later one wins.
                slots.put(slot.slotNumber, slot);
            }

            listings.playerSlots.put(playerUUID, slots);
        }
        return listings;
    }

    /**
     * Mutable record of one slot; the outer class writes its fields directly. listingId holds
     * either a random id or, once set, an order id.
     */
    public static class ListingSlot {
        public int slotNumber;
        public String listingId;
        public String itemId;
        public int quantity;
        public long pricePerUnit;

        public ListingSlot(int slotNumber, String listingId) {
            this.slotNumber = slotNumber;
            this.listingId = listingId;
            this.itemId = null;
            this.quantity = 0;
            this.pricePerUnit = 0;
        }

        /**
         * A null or empty item id both count as free, so a slot read back without an itemId counts
         * as free.
         */
        public boolean isEmpty() {
            return itemId == null || itemId.isEmpty();
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("slotNumber", slotNumber);
            tag.m_128359_("listingId", listingId);
            // An empty slot is saved without an itemId key, and the conditional read in load turns
            // that missing key back into null.
            if (itemId != null) tag.m_128359_("itemId", itemId);
            tag.m_128405_("quantity", quantity);
            tag.m_128356_("pricePerUnit", pricePerUnit);
            return tag;
        }

        public static ListingSlot load(CompoundTag tag) {
            int slotNumber = tag.m_128451_("slotNumber");
            String listingId = tag.m_128461_("listingId");
            ListingSlot slot = new ListingSlot(slotNumber, listingId);
            slot.itemId = tag.m_128441_("itemId") ? tag.m_128461_("itemId") : null;
            slot.quantity = tag.m_128451_("quantity");
            slot.pricePerUnit = tag.m_128454_("pricePerUnit");
            return slot;
        }
    }
}
