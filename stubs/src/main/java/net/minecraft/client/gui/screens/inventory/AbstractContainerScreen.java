// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A screen over a menu: draws its background, slots and carried stack; slot clicks go to the game mode. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;
    protected final T menu;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    /** init: centres the image in the window. */
    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY);

    /** render: background, widgets, slot items (hovered slot highlighted), then the carried stack at the mouse. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(guiGraphics, partialTick, mouseX, mouseY);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : menu.f_38839_) {
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            guiGraphics.m_280480_(slot.m_7993_(), x, y);
            if (isOver(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                guiGraphics.m_280509_(x, y, x + 16, y + 16, 0x80FFFFFF);
            }
        }
        ItemStack carried = menu.m_142621_();
        if (!carried.m_41619_()) {
            guiGraphics.m_280480_(carried, mouseX - 8, mouseY - 8);
        }
    }

    /** renderTooltip: the hovered slot's item, when nothing is carried. */
    protected void m_280072_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.m_6657_() && menu.m_142621_().m_41619_()) {
            guiGraphics.m_280153_(f_96547_, hoveredSlot.m_7993_(), mouseX, mouseY);
        }
    }

    /** The slot whose 18x18 cell (the 16x16 item plus its 1 px border) holds the point, or null. */
    protected Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.f_38839_) {
            if (isOver(slot, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    private boolean isOver(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        return x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17;
    }

    /** mouseClicked: widgets first; then a slot (shift = QUICK_MOVE), or outside the image = drop (slot -999). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 && button != 1) {
            return false;
        }
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < f_97735_ || mouseY < f_97736_
            || mouseX >= f_97735_ + f_97726_ || mouseY >= f_97736_ + f_97727_;
        int slotId = slot != null ? menu.f_38839_.indexOf(slot) : outside ? -999 : -1;
        if (slotId == -1) {
            return true;
        }
        ClickType type = slot != null && m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        LocalPlayer player = minecraft.f_91074_;
        minecraft.f_91072_.handleInventoryMouseClick(menu.containerId, slotId, button, type, player);
        return true;
    }

    /** keyPressed: Esc (via Screen) or the inventory key E closes the screen. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 69) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** removed: the menu gives the carried stack back to the player. */
    @Override
    public void m_7861_() {
        if (minecraft != null && minecraft.f_91074_ != null) {
            menu.removed(minecraft.f_91074_);
        }
    }

    /** onClose: the player closes the open menu (back to its inventory menu), then the screen closes. */
    @Override
    public void m_7379_() {
        LocalPlayer player = minecraft != null ? minecraft.f_91074_ : null;
        if (player != null) {
            player.closeContainer();
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
