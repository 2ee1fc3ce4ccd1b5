// Stand-in for net.minecraft.client.gui.components.Button, written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A button that runs its OnPress when pressed. */
public class Button extends AbstractButton {
    /** DEFAULT_NARRATION */
    protected static final CreateNarration f_252438_ = Supplier::get;

    protected final OnPress onPress;
    /**
     * This stub stores the narration factory but never reads it, while the game's Button uses it
     * to build its narration message.
     */
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    @Override
    public void m_5691_() {
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
