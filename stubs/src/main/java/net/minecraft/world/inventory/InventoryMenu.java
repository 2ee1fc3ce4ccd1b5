// Stand-in for net.minecraft.world.inventory.InventoryMenu, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own inventory view (no crafting grid): slots 0-3 armour (head first), 4-30 main,
 * 31-39 hotbar, 40 offhand, at the positions of the survival inventory screen.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int ARMOR_START = 0;
    public static final int MAIN_START = 4;
    public static final int HOTBAR_START = 31;
    public static final int OFFHAND = 40;

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < 4; i++) {
            // Any ArmorItem fits any of these four slots here, whereas vanilla accepts only an
            // item whose equipment slot matches the slot.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.m_41720_() instanceof ArmorItem;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** Armour into free armour slots first, otherwise between main and hotbar; armour/offhand out to both. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean moved;
        if (index < MAIN_START || index == OFFHAND) {
            moved = m_38903_(stack, MAIN_START, OFFHAND, false);
        } else {
            // Unlike vanilla, nothing is quick-moved into the offhand slot; vanilla moves offhand
            // items there when it is empty.
            moved = stack.m_41720_() instanceof ArmorItem && m_38903_(stack, ARMOR_START, MAIN_START, false);
            if (!moved) {
                moved = index < HOTBAR_START
                    ? m_38903_(stack, HOTBAR_START, OFFHAND, false)
                    : m_38903_(stack, MAIN_START, HOTBAR_START, false);
            }
        }
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }
}
