// Stand-in for net.minecraft.client.gui.components.events.ContainerEventHandler, written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

/** A listener that hands input on to its children: the first child that takes a click becomes focused. */
public interface ContainerEventHandler extends GuiEventListener {
    /**
     * Hands input to children: the first child taking a click becomes focused, a left click also
     * starts dragging; drags, keys and characters go to the focused child, releases and scrolls to
     * the first child under the mouse.
     */
    List<? extends GuiEventListener> children();

    boolean isDragging();

    void setDragging(boolean dragging);

    GuiEventListener getFocused();

    void setFocused(GuiEventListener listener);

    default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(mouseX, mouseY)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        setDragging(false);
        return getChildAt(mouseX, mouseY).filter(child -> child.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = getFocused();
        return focused != null && isDragging() && button == 0
            && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return getChildAt(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char codePoint, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }
}
