// Stand-in for net.minecraft.world.Container, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots. */
public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    /** Splits up to count items off the slot (EMPTY when the slot is empty or count <= 0). */
    ItemStack m_7407_(int slot, int count);

    void m_6836_(int slot, ItemStack stack);

    void m_6596_();

    /** The most items one slot holds. */
    default int m_6893_() {
        return 64;
    }
}
