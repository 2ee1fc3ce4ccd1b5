// Stand-in for net.minecraft.client.gui.components.AbstractWidget, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen that renders itself and reacts to clicks inside it. */
public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** active */
    public boolean f_93623_ = true;
    public boolean visible = true;
    /** isHovered */
    protected boolean f_93622_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** render: updates the hover state, records the widget's bounds and label, then draws it. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        f_93622_ = inside(mouseX, mouseY);
        String label = message.getString();
        // Recording the bounds and label happens only in this stub; the game's render just updates
        // the hover state and calls renderWidget.
        guiGraphics.recordWidget(x, y, f_93618_, f_93619_, label.isEmpty() ? "<" + getClass().getSimpleName() + ">" : label);
        m_87963_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    /** isHoveredOrFocused */
    public boolean m_198029_() {
        return f_93622_ || focused;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (m_7972_(button) && m_93680_(mouseX, mouseY)) {
            // The game also plays the button click sound before onClick, while this stub plays no
            // sound.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (m_7972_(button)) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The game calls onDrag for a valid button before returning true, while this stub only
        // reports whether the button is valid.
        return m_7972_(button);
    }

    public void onClick(double mouseX, double mouseY) {
    }

    public void onRelease(double mouseX, double mouseY) {
    }

    /** isValidClickButton */
    protected boolean m_7972_(int button) {
        return button == 0;
    }

    /** clicked */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && visible && inside(mouseX, mouseY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93623_ && visible && inside(mouseX, mouseY);
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
