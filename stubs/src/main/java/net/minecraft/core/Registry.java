// Stand-in for net.minecraft.core.Registry, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** get: the value, or null (the default value for a defaulted registry). */
    T m_7745_(ResourceLocation id);

    /** getOptional: empty for unknown ids, also in a defaulted registry. */
    Optional<T> m_6612_(ResourceLocation id);

    /** getKey: the id, or null (the default id for a defaulted registry). */
    ResourceLocation m_7981_(T value);

    Set<ResourceLocation> keySet();
}
