// Stand-in for net.minecraft.world.inventory.Slot, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container at a screen position. */
public class Slot {
    /** The slot's index in its container. */
    public final int f_40219_;
    public final int f_40220_;
    public final int f_40221_;
    public final Container container;

    public Slot(Container container, int index, int x, int y) {
        this.container = container;
        this.f_40219_ = index;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() {
        return container.m_8020_(f_40219_);
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        container.m_6836_(f_40219_, stack);
        m_6654_();
    }

    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    public int m_6641_() {
        return container.m_6893_();
    }

    public ItemStack m_6201_(int count) {
        return container.m_7407_(f_40219_, count);
    }

    public void m_6654_() {
        container.m_6596_();
    }
}
