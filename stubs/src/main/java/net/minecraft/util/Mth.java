// Stand-in for net.minecraft.util.Mth, written from the mod's calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** clamp */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
