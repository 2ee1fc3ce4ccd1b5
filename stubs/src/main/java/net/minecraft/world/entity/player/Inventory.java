// Stand-in for net.minecraft.world.entity.player.Inventory, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import java.util.Arrays;

/** A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 offhand. */
public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    public static final int OFFHAND_SLOT = 40;
    private static final int SIZE = 41;

    public final Player f_35978_;
    /** The selected hotbar slot (0-8). */
    public int selected;
    /** The 36 main slots (0-35). */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(MAIN_SIZE, ItemStack.f_41583_);
    /** Slots 36-40: armour, then offhand. */
    private final ItemStack[] armourAndOffhand = new ItemStack[SIZE - MAIN_SIZE];

    public Inventory(Player player) {
        this.f_35978_ = player;
        Arrays.fill(armourAndOffhand, ItemStack.f_41583_);
    }

    public ItemStack getSelected() {
        return m_8020_(selected);
    }

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot >= 0 && slot < MAIN_SIZE) {
            return f_35974_.get(slot);
        }
        return slot >= MAIN_SIZE && slot < SIZE ? armourAndOffhand[slot - MAIN_SIZE] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < MAIN_SIZE) {
            f_35974_.set(slot, stack);
        } else if (slot >= MAIN_SIZE && slot < SIZE) {
            armourAndOffhand[slot - MAIN_SIZE] = stack;
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        int n = Math.min(count, stack.m_41613_());
        ItemStack part = stack.m_255036_(n);
        stack.m_41774_(n);
        if (stack.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
        return part;
    }

    /**
     * An empty body here, whereas vanilla Inventory increments a change counter on each call.
     */
    @Override
    public void m_6596_() {
    }

    /**
     * Adds the stack: first tops up stacks of the same item and tags (selected hotbar slot,
     * offhand, then main slots in order), then fills empty main slots. Shrinks the argument by
     * what was added; true if anything was added.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        while (!stack.m_41619_()) {
            int slot = slotWithRemainingSpace(stack);
            if (slot < 0) {
                slot = freeSlot();
            }
            // This stub has no creative-mode case, whereas vanilla, for a creative player, clears
            // a stack it could not add and reports success.
            if (slot < 0) {
                break;
            }
            ItemStack target = m_8020_(slot);
            int max = Math.min(stack.m_41741_(), m_6893_());
            int n = Math.min(stack.m_41613_(), max - target.m_41613_());
            if (target.m_41619_()) {
                m_6836_(slot, stack.m_255036_(n));
            } else {
                target.m_41769_(n);
            }
            stack.m_41774_(n);
        }
        return stack.m_41613_() < before;
    }

    private boolean hasRemainingSpaceForItem(ItemStack target, ItemStack stack) {
        return !target.m_41619_() && ItemStack.m_150942_(target, stack) && target.m_41741_() > 1
            && target.m_41613_() < Math.min(target.m_41741_(), m_6893_());
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(m_8020_(OFFHAND_SLOT), stack)) {
            return OFFHAND_SLOT;
        }
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private int freeSlot() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }
}
