// Stand-in for com.mojang.blaze3d.platform.Window, written from the mod's calls.
package com.mojang.blaze3d.platform;

/** The game window, reduced to its GUI-scaled size. */
public class Window {
    private final int guiWidth;
    private final int guiHeight;

    public Window(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return guiWidth;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return guiHeight;
    }
}
