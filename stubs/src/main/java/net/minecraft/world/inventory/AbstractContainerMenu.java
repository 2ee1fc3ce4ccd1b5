// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

/** An open container view: its slots and the stack carried on the cursor, moved by clicks. */
public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> type;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> type, int containerId) {
        this.type = type;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    protected Slot m_38897_(Slot slot) {
        f_38839_.add(slot);
        return slot;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    /** Shift-click on a slot: moves its stack elsewhere; returns what was moved, or EMPTY. */
    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    /** A click on slot slotId (-999 = outside the window, drops the carried stack). */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) {
                return;
            }
            Slot slot = f_38839_.get(slotId);
            ItemStack moved = m_7648_(player, slotId);
            while (!moved.m_41619_() && slot.m_7993_().m_41720_() == moved.m_41720_()) {
                moved = m_7648_(player, slotId);
            }
            return;
        }
        if (slotId == -999) {
            if (!carried.m_41619_()) {
                player.m_36176_(button == 0 ? carried : split(carried, 1), true);
                if (button == 0 || carried.m_41619_()) {
                    carried = ItemStack.f_41583_;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= f_38839_.size()) {
            return;
        }
        Slot slot = f_38839_.get(slotId);
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                carried = insert(slot, carried, button == 0 ? carried.m_41613_() : 1);
            }
        } else if (carried.m_41619_()) {
            int count = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
            carried = slot.m_6201_(count);
        } else if (slot.m_5857_(carried)) {
            if (ItemStack.m_150942_(inSlot, carried)) {
                carried = insert(slot, carried, button == 0 ? carried.m_41613_() : 1);
            } else if (carried.m_41613_() <= maxFor(slot, carried)) {
                slot.m_5852_(carried);
                carried = inSlot;
            }
        }
        slot.m_6654_();
    }

    /** Puts up to count of stack into the slot (as far as it fits); returns what is left of stack. */
    private ItemStack insert(Slot slot, ItemStack stack, int count) {
        ItemStack existing = slot.m_7993_();
        int n = Math.min(Math.min(count, stack.m_41613_()), maxFor(slot, stack) - existing.m_41613_());
        if (n <= 0) {
            return stack;
        }
        if (existing.m_41619_()) {
            slot.m_5852_(split(stack, n));
        } else {
            stack.m_41774_(n);
            existing.m_41769_(n);
            slot.m_5852_(existing);
        }
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    private static int maxFor(Slot slot, ItemStack stack) {
        return Math.min(slot.m_6641_(), stack.m_41741_());
    }

    private static ItemStack split(ItemStack stack, int count) {
        int n = Math.min(count, stack.m_41613_());
        ItemStack part = stack.m_255036_(n);
        stack.m_41774_(n);
        return part;
    }

    /**
     * Moves stack into the slots start..end-1 (from the end when reverse): first tops up stacks
     * of the same item and tags, then fills the first empty slot that accepts it. True if
     * anything moved; shrinks stack.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end);
                 i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack target = slot.m_7993_();
                if (!target.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    int max = maxFor(slot, target);
                    int n = Math.min(stack.m_41613_(), max - target.m_41613_());
                    if (n > 0) {
                        stack.m_41774_(n);
                        target.m_41769_(n);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(split(stack, Math.min(stack.m_41613_(), maxFor(slot, stack))));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /** The menu closes: the carried stack goes back to the player's inventory, else is dropped. */
    public void removed(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_36054_(carried);
            if (!carried.m_41619_()) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }
}
