// Stand-in for net.minecraft.core.DefaultedRegistry, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry that answers unknown ids with the default value and unknown values with the default id. */
public class DefaultedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedRegistry(ResourceLocation defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = defaultKey;
    }

    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        T value = super.m_7745_(id);
        return value != null ? value : super.m_7745_(defaultKey);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = super.m_7981_(value);
        return id != null ? id : defaultKey;
    }
}
