// Stand-in for com.mojang.blaze3d.systems.RenderSystem, written from the mod's calls.
package com.mojang.blaze3d.systems;

/** Render state switches; nothing is drawn here, so they have no effect. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void disableDepthTest() {
    }

    public static void enableDepthTest() {
    }
}
