// Stand-in for net.minecraftforge.items.IItemHandler, written from the mod's calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.world.item.ItemStack;

/** Slots of item stacks. */
public interface IItemHandler {
    int getSlots();

    /** The live stack; do not modify it. */
    @Nonnull
    ItemStack getStackInSlot(int slot);

    /** Returns what was not inserted. */
    @Nonnull
    ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate);

    /** Returns what was taken out. */
    @Nonnull
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, @Nonnull ItemStack stack);
}
