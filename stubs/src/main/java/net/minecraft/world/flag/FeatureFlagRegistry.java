// Stand-in for net.minecraft.world.flag.FeatureFlagRegistry, written from the mod's calls.
package net.minecraft.world.flag;

public final class FeatureFlagRegistry {
    /** allFlags */
    public FeatureFlagSet m_247355_() {
        return FeatureFlagSet.ALL;
    }
}
