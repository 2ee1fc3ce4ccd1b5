// Stand-in for net.minecraftforge.registries.IForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

/** A registry of values by id, filled by DeferredRegisters during RegisterEvent. */
public interface IForgeRegistry<V> {
    ResourceLocation getRegistryName();

    /** Adds or replaces the value under key. */
    void register(ResourceLocation key, V value);

    /** Null when nothing is registered under key. */
    V getValue(ResourceLocation key);

    /** Null when the value is not registered. */
    ResourceLocation getKey(V value);
}
