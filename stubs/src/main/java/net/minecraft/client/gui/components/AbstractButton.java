// Stand-in for net.minecraft.client.gui.components.AbstractButton, written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A widget that is pressed by a left click and draws a plain box with its centred label. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        int colour = !f_93623_ ? 0xFF303030 : m_198029_() ? 0xFF8080A0 : 0xFF606060;
        guiGraphics.m_280509_(x, y, x + f_93618_, y + f_93619_, colour);
        int textColour = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + f_93618_ / 2, y + (f_93619_ - 8) / 2, textColour);
    }
}
