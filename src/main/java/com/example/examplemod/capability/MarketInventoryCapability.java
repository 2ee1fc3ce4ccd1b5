package com.example.examplemod.capability;

import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import org.slf4j.Logger;

/**
 * Custom ItemStackHandler for market inventory storage.
 * Provides automatic stack compression and advanced item management.
 * Supports up to 99 items per slot.
 *
 * Inner Workings:
 * - Uses simple slot-based storage where each slot holds ONE item stack
 * - extractItem() extracts exactly what's in the requested slot (capped at stack size)
 * - Auto-compression merges stacks with identical properties (type, NBT, enchantments, etc.)
 */
public class MarketInventoryCapability extends ItemStackHandler {

        private static final Logger LOGGER = LogUtils.getLogger();

        /**
         * Default size when no saved "Size" overrides it on load.
         */
        public static final int DEFAULT_SIZE = 54; // 6 rows of 9 slots
        /**
         * Set by insert, extract and every content change. Cleared only by compressIfNeeded.
         */
        private boolean needsCompression = false;
        /**
         * Bumped by non-simulated inserts that take something, by extracts, and by every
         * setStackInSlot call. It is saved and restored with the NBT.
         */
        private int version = 0; // Incremented whenever the inventory changes

        public static final Capability<MarketInventoryCapability> MARKET_INVENTORY_CAPABILITY = CapabilityManager
                        .get(new CapabilityToken<MarketInventoryCapability>() {
                        });

        public static final ResourceLocation CAPABILITY_ID = new ResourceLocation("swells_marketplace",
                        "market_inventory");

        public MarketInventoryCapability() {
                super(DEFAULT_SIZE);
        }

        public MarketInventoryCapability(int size) {
                super(size);
        }

        /**
         * Get the inventory version counter.
         * This increments whenever the inventory is modified.
         */
        public int getVersion() {
                return version;
        }

        /**
         * Increment the version counter.
         * Called whenever the inventory changes.
         */
        private void incrementVersion() {
                version++;
        }

        /**
         * Override getStackInSlot to return the actual stack in the slot.
         * The super class manages the stacks NonNullList directly.
         */
        @Override
        public ItemStack getStackInSlot(int slot) {
                return super.getStackInSlot(slot);
        }

        /**
         * Get the stack in the slot - the actual item stored in this slot.
         * This is a simple slot-based lookup: returns whatever is in this slot.
         * NO merging with other slots - each slot is independent.
         */
        public ItemStack getStackInSlotRaw(int slot) {
                return super.getStackInSlot(slot);
        }

        /**
         * Override insert to handle compression and version tracking
         */
        @Override
        @Nonnull
        public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
                ItemStack result = super.insertItem(slot, stack, simulate);
                // ItemStack does not override equals, so this is an identity check. The parent
                // returns the same instance when nothing was accepted.
                if (!simulate && !result.equals(stack)) {
                        // Something was inserted
                        needsCompression = true;
                        incrementVersion();
                }
                return result;
        }

        /**
         * Override extractItem to handle compression and version tracking.
         * Each slot holds ONE item stack - we only extract from the requested slot.
         */
        @Nonnull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Returns before the slot check, so a bad slot index with a non-positive amount
                // does not throw.
                if (amount <= 0) {
                        return ItemStack.f_41583_;
                }

                // Throws for an index outside 0..getSlots()-1.
                validateSlotIndex(slot);

                ItemStack existing = this.stacks.get(slot);
                if (existing.m_41619_()) {
                        return ItemStack.f_41583_;
                }

                // Extract from the slot, respecting both requested amount and available amount
                int toExtract = Math.min(amount, existing.m_41613_());

                if (toExtract <= 0) {
                        return ItemStack.f_41583_;
                }

                // A simulated extract returns a trimmed copy and leaves the slot, the flag and the
                // version untouched.
                if (simulate) {
                        ItemStack result = existing.m_41777_();
                        result.m_41764_(toExtract);
                        return result;
                }

                ItemStack result = existing.m_41777_();
                result.m_41764_(toExtract);
                // This changes the stored stack in place. The returned copy was taken before the
                // change.
                existing.m_41774_(toExtract);

                // Remove the stack from slot if it's now empty
                if (existing.m_41619_()) {
                        this.stacks.set(slot, ItemStack.f_41583_);
                }

                // The override of onContentsChanged also sets needsCompression.
                onContentsChanged(slot);
                needsCompression = true;
                incrementVersion();
                return result;
        }

        /**
         * Override setStackInSlot to handle version tracking
         */
        @Override
        public void setStackInSlot(int slot, @Nonnull ItemStack stack) {
                // The version rises on every call, even when an empty slot is set to empty.
                super.setStackInSlot(slot, stack);
                incrementVersion();
        }

        /**
         * Override to mark that compression is needed
         */
        @Override
        protected void onContentsChanged(int slot) {
                super.onContentsChanged(slot);
                needsCompression = true;
        }

        /**
         * Check if inventory needs compression
         */
        public boolean needsCompression() {
                return needsCompression;
        }

        /**
         * Compress stacks to optimize storage
         * Call this periodically or when needed
         */
        public void compressIfNeeded() {
                if (needsCompression) {
                        // Cleared before compressing. The merge writes through setStackInSlot,
                        // whose onContentsChanged sets the flag again when anything moves.
                        needsCompression = false;
                        compressStacks();
                }
        }

        /**
         * Compress the inventory, then insert a copy of the stack into the first slots that accept it.
         * Returns whatever could not be inserted.
         */
        public ItemStack insertItem(ItemStack stack) {
                // Compresses every time, whatever the flag says, so merges happen before free
                // slots are searched.
                compressStacks();
                // Make a copy so we don't modify the original stack
                ItemStack remaining = stack.m_41777_();
                for (int i = 0; i < getSlots(); i++) {
                        // Fills from slot 0 upward. Each slot that takes items bumps the version.
                        remaining = insertItem(i, remaining, false);
                        if (remaining.m_41619_()) {
                                break;
                        }
                }
                return remaining;
        }

        /**
         * Get all non-empty stacks from the inventory
         */
        public ItemStack[] getNonEmptyStacks() {
                // The array holds the stored stack objects, not copies. Changing them changes the
                // inventory.
                return stacks.stream()
                                .filter(stack -> !stack.m_41619_())
                                .toArray(ItemStack[]::new);
        }

        /**
         * Check if we can fit a specific item stack in our inventory
         */
        public boolean canInsert(ItemStack stack) {
                // Check if we have space by simulating the insertion
                ItemStack testStack = stack.m_41777_();
                for (int i = 0; i < getSlots(); i++) {
                        // Simulated inserts do not modify slots, so each slot is tried against the
                        // remainder left by the ones before it.
                        testStack = insertItem(i, testStack, true);
                        if (testStack.m_41619_()) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Compress stacks into logical groups based on ItemStack identity.
         * Items with same enchantments, potions, custom names, etc. are grouped together.
         * Respects 99-stack limit per slot.
         */
        public void compressStacks() {
                // Group stacks by their identity
                Map<String, List<Integer>> stacksByIdentity = new HashMap<>();

                // Slots are visited in ascending order, so each group's index list is already
                // sorted.
                for (int i = 0; i < getSlots(); i++) {
                        ItemStack stack = stacks.get(i);
                        if (!stack.m_41619_()) {
                                String identityKey = ItemStackIdentity.getIdentityKey(stack);

                                stacksByIdentity.computeIfAbsent(identityKey, k -> new ArrayList<>()).add(i);
                        }
                }

                // Merge stacks with same identity, respecting 99-stack limit
                for (List<Integer> slots : stacksByIdentity.values()) {
                        // A group with a single slot has nothing to merge.
                        if (slots.size() > 1) {
                                mergeStackSlots(slots);
                        }
                }

        }

        /**
         * Merge multiple slots containing the same item identity, respecting the 99-stack limit.
         * Items are moved from earlier slots into later ones until those are full.
         */
        private boolean mergeStackSlots(List<Integer> slots) {
                boolean changed = false;

                // Sort slots by position to maintain consistent order
                slots.sort(Integer::compareTo);

                // Move items from each slot into the slots after it
                for (int i = 0; i < slots.size() - 1; i++) {
                        int sourceSlot = slots.get(i);
                        ItemStack sourceStack = stacks.get(sourceSlot);
                        if (sourceStack.m_41619_()) continue;

                        // Try to merge into subsequent slots
                        for (int j = i + 1; j < slots.size(); j++) {
                                int targetSlot = slots.get(j);
                                ItemStack targetStack = stacks.get(targetSlot);
                                if (targetStack.m_41619_()) continue;

                                // If stacks match and target isn't full, try to consolidate
                                if (ItemStack.m_150942_(sourceStack, targetStack) && targetStack.m_41613_() < 99) {
                                        // Example: the source holds 60 and the target 50. min(60,
                                        // 99-50) = 49 moves, so the target holds 99 and the source
                                        // keeps 11.
                                        int transferAmount = Math.min(sourceStack.m_41613_(), 99 - targetStack.m_41613_());
                                        targetStack.m_41764_(targetStack.m_41613_() + transferAmount);
                                        sourceStack.m_41764_(sourceStack.m_41613_() - transferAmount);

                                        // Written through setStackInSlot so the version rises and
                                        // the content-change hook fires.
                                        setStackInSlot(targetSlot, targetStack);
                                        setStackInSlot(sourceSlot, sourceStack.m_41619_() ? ItemStack.f_41583_ : sourceStack);
                                        changed = true;

                                        // Once the source is used up, later targets are skipped
                                        // and the next source is taken.
                                        if (sourceStack.m_41619_()) break;
                                }
                        }
                }

                return changed;
        }

        /**
         * Get the slot limit for stacks (override from ItemStackHandler)
         */
        public int getSlotLimit(int slot) {
                // ItemStackHandler also caps inserts at the item's own max stack size. Only merges
                // can fill a slot up to 99.
                return 99; // Maximum stack size for market items
        }

        /**
         * Serialize/deserialize for persistence
         */
        @Override
        public CompoundTag serializeNBT() {
                ListTag itemList = new ListTag();
                for (int i = 0; i < getSlots(); i++) {
                        ItemStack stack = stacks.get(i);
                        if (!stack.m_41619_()) {
                                CompoundTag itemTag = new CompoundTag();
                                itemTag.m_128405_("Slot", i);
                                // Ensure stored count never exceeds 99
                                int count = Math.min(stack.m_41613_(), 99);
                                // This clamps the live stack in the inventory, so saving can lower
                                // a stored count.
                                stack.m_41764_(count);
                                var stackTag = stack.m_41739_(new CompoundTag());
                                itemTag.m_128365_("Item", stackTag);
                                itemList.add(itemTag);
                        }
                }

                CompoundTag tag = new CompoundTag();
                tag.m_128365_("Items", itemList);
                // Stored so a load can resize the handler before slots are filled.
                tag.m_128405_("Size", getSlots());
                tag.m_128405_("Version", version);
                LOGGER.info("[MarketInventory] SAVING {} items to NBT", itemList.size());
                return tag;
        }

        /**
         * Deserialize from persistent storage
         */
        @Override
        public void deserializeNBT(CompoundTag nbt) {
                int savedSize = nbt.m_128451_("Size");
                // A missing or zero "Size" reads as 0 and keeps the current size. setSize swaps in
                // a fresh empty list.
                if (savedSize > 0 && savedSize != getSlots()) {
                        setSize(savedSize);
                }

                for (int i = 0; i < getSlots(); i++) {
                        stacks.set(i, ItemStack.f_41583_);
                }

                // Entries of any other tag type are not returned.
                ListTag itemList = nbt.m_128437_("Items", 10); // 10 = CompoundTag type
                for (int i = 0; i < itemList.size(); i++) {
                        CompoundTag itemTag = itemList.m_128728_(i);
                        int slot = itemTag.m_128451_("Slot");
                        // Out-of-range entries are dropped. For example, "Slot" 60 is dropped when
                        // there are 54 slots. When two entries share a slot, the later one wins.
                        if (slot >= 0 && slot < getSlots()) {
                                CompoundTag stackTag = itemTag.m_128469_("Item");
                                ItemStack stack = ItemStack.m_41712_(stackTag);
                                if (!stack.m_41619_()) {
                                        stacks.set(slot, stack);
                                }
                        }
                }

                // A save without "Version" resets the counter to 0.
                version = nbt.m_128451_("Version");
                int loadedCount = 0;
                for (int i = 0; i < getSlots(); i++) {
                        if (!stacks.get(i).m_41619_()) {
                                loadedCount++;
                        }
                }
                LOGGER.info("[MarketInventory] LOADED {} items from NBT", loadedCount);
        }

        /**
         * Static API for retrieving the market inventory from a player.
         */
        @Nullable
        public static MarketInventoryCapability getMarketInventory(Player player) {
                // Null when the player has no provider or its LazyOptional was invalidated.
                return player.getCapability(MARKET_INVENTORY_CAPABILITY).orElse(null);
        }

        /**
         * Check if a player has the market inventory capability.
         */
        public static boolean hasMarketInventory(Player player) {
                return player.getCapability(MARKET_INVENTORY_CAPABILITY).isPresent();
        }

        /**
         * Get the capability as LazyOptional.
         */
        public static LazyOptional<MarketInventoryCapability> getMarketInventoryOptional(Player player) {
                return player.getCapability(MARKET_INVENTORY_CAPABILITY);
        }
}
