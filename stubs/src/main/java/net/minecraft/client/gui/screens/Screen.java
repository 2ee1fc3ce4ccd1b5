// Stand-in for net.minecraft.client.gui.screens.Screen, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** A full-window GUI: keeps its widgets, hands input to them and renders them. */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    /** title */
    protected final Component f_96539_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** font */
    protected Font f_96547_;
    protected Minecraft minecraft;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** init(Minecraft, width, height): takes the size, rebuilds the widgets, then fires ScreenEvent.Init.Post. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        setFocused(null);
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    /** init */
    protected void m_7856_() {
    }

    /** removed: the screen is being replaced or closed. */
    public void m_7861_() {
    }

    /** addRenderableWidget */
    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** Adds a listener from ScreenEvent.Init; rendered too when it is Renderable. */
    public void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.add(renderable);
        }
        children.add(listener);
    }

    /** clearWidgets */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
    }

    /** render: draws the renderables in the order they were added. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderBackground: darkens the whole window. */
    public void m_280273_(GuiGraphics guiGraphics) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** keyPressed: Esc closes the screen when it allows it, other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose */
    public void m_7379_() {
        (minecraft != null ? minecraft : Minecraft.m_91087_()).m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return Minecraft.isShiftDown();
    }
}
