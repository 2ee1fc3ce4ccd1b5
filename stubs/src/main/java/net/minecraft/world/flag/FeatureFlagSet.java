// Stand-in for net.minecraft.world.flag.FeatureFlagSet, written from the mod's calls.
package net.minecraft.world.flag;

/** The stand-in has no optional features: every set is the full one. */
public final class FeatureFlagSet {
    public static final FeatureFlagSet ALL = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
