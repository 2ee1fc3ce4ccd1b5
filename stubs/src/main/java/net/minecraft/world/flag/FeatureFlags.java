// Stand-in for net.minecraft.world.flag.FeatureFlags, written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    /** REGISTRY */
    public static final FeatureFlagRegistry f_244280_ = new FeatureFlagRegistry();

    private FeatureFlags() {
    }
}
