/*
 * Holds one trader's escrowed items as a list of entries, each a template stack kept at one unit
 * plus a separate count. addItem merges into an entry whose template m_150942_ matches or appends
 * a new one, while removeItem and collectAllItems rebuild full stacks from a template copy and the
 * count. The locked flag blocks addItem and removeItem; coinflipAccepted is a plain flag kept for
 * callers. save and load round-trip the owner, both flags and the entries through NBT.
 */
package com.example.examplemod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Represents one side's offer of items held in escrow.
 */
public class TradeOffer {
    private final UUID ownerId;
    private final List<EscrowEntry> entries;
    private boolean coinflipAccepted;
    private boolean locked;

    public TradeOffer(UUID ownerId) {
        this.ownerId = ownerId;
        this.entries = new ArrayList<>();
        this.coinflipAccepted = false;
        this.locked = false;
    }

    private TradeOffer(UUID ownerId, List<EscrowEntry> entries, boolean coinflipAccepted, boolean locked) {
        this.ownerId = ownerId;
        this.entries = entries;
        this.coinflipAccepted = coinflipAccepted;
        this.locked = locked;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public List<EscrowEntry> getEntries() {
        // A new list, so callers cannot add or remove entries, but the EscrowEntry objects are
        // shared, and addCount on them changes this offer.
        return new ArrayList<>(entries);
    }

    public boolean isCoinflipAccepted() {
        return coinflipAccepted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setCoinflipAccepted(boolean accepted) {
        this.coinflipAccepted = accepted;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int getTotalItemCount() {
        // Sums counts across entries; an empty offer gives 0.
        return entries.stream().mapToInt(EscrowEntry::getCount).sum();
    }

    /**
     * Add an item to escrow. If similar item exists, merge counts.
     */
    public boolean addItem(ItemStack stack) {
        // A rejected call leaves the offer unchanged and returns false.
        if (locked || stack.m_41619_()) {
            return false;
        }

        // Try to merge with existing entry
        for (EscrowEntry entry : entries) {
            if (ItemStack.m_150942_(entry.getStack(), stack)) {
                // Only the count grows; the entry keeps its existing template.
                entry.addCount(stack.m_41613_());
                return true;
            }
        }

        // New entry
        entries.add(new EscrowEntry(stack.m_41777_(), stack.m_41613_()));
        return true;
    }

    /**
     * Remove and return an item from escrow.
     */
    public ItemStack removeItem(int index) {
        if (locked || index < 0 || index >= entries.size()) {
            // A locked offer or out-of-range index yields this empty stack instead of throwing.
            return ItemStack.f_41583_; // Empty
        }

        EscrowEntry removed = entries.remove(index);
        // The entry's count is put on a single stack, e.g. an entry of 70 comes back as one stack
        // of 70; later entries shift down one index.
        ItemStack stack = removed.getStack().m_41777_();
        stack.m_41764_(removed.getCount());
        return stack;
    }

    /**
     * Get all items in escrow as ItemStacks.
     */
    public List<ItemStack> collectAllItems() {
        // Entries stay in place; only clear or removeItem empties the escrow.
        List<ItemStack> items = new ArrayList<>();
        for (EscrowEntry entry : entries) {
            ItemStack stack = entry.getStack().m_41777_();
            stack.m_41764_(entry.getCount());
            items.add(stack);
        }
        return items;
    }

    /**
     * Clear all items from escrow.
     */
    public void clear() {
        entries.clear();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The flag lets load tell a missing owner from a present one, since ownerId is written
        // only when non-null.
        tag.m_128379_("hasOwner", ownerId != null);
        if (ownerId != null) {
            tag.m_128362_("ownerId", ownerId);
        }
        tag.m_128379_("coinflipAccepted", coinflipAccepted);
        tag.m_128379_("locked", locked);

        ListTag entriesList = new ListTag();
        for (EscrowEntry entry : entries) {
            entriesList.add(entry.save());
        }
        tag.m_128365_("entries", entriesList);
        return tag;
    }

    public static TradeOffer load(CompoundTag tag) {
        UUID ownerId = null;
        // Both the flag and the m_128403_ check must pass, otherwise the owner stays null.
        if (tag.m_128471_("hasOwner") && tag.m_128403_("ownerId")) {
            ownerId = tag.m_128342_("ownerId");
        }

        boolean coinflipAccepted = tag.m_128471_("coinflipAccepted");
        boolean locked = tag.m_128471_("locked");

        List<EscrowEntry> entries = new ArrayList<>();
        // Requests type 10 (compound) elements, matching what EscrowEntry.save produces.
        ListTag entriesList = tag.m_128437_("entries", 10);
        for (int i = 0; i < entriesList.size(); i++) {
            entries.add(EscrowEntry.load(entriesList.m_128728_(i)));
        }

        return new TradeOffer(ownerId, entries, coinflipAccepted, locked);
    }

    /**
     * Represents a stack of items in escrow.
     */
    public static class EscrowEntry {
        private final ItemStack stack; // Single instance (count=1)
        private int count;

        public EscrowEntry(ItemStack stack, int count) {
            // Done on every construction, including load, so a saved template always comes back at
            // one unit while the real amount stays in count.
            this.stack = stack.m_255036_(1);
            this.count = count;
        }

        public ItemStack getStack() {
            return stack;
        }

        public int getCount() {
            return count;
        }

        public void addCount(int amount) {
            this.count += amount;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("stack", stack.m_41739_(new CompoundTag()));
            tag.m_128405_("count", count);
            return tag;
        }

        public static EscrowEntry load(CompoundTag tag) {
            ItemStack stack = ItemStack.m_41712_(tag.m_128469_("stack"));
            // The saved count passes through the constructor unchanged; only the template is
            // reset.
            int count = tag.m_128451_("count");
            return new EscrowEntry(stack, count);
        }
    }
}
