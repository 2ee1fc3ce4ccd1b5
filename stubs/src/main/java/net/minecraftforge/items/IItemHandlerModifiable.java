// Stand-in for net.minecraftforge.items.IItemHandlerModifiable, written from the mod's calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, @Nonnull ItemStack stack);
}
