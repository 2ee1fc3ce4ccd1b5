// Stand-in for net.minecraft.core.MappedRegistry, written from the mod's calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Unlike the game's registry, this one never freezes, so register works at any time.
     */
    public T register(ResourceLocation id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.m_135782_());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    /** The holder of a value; an unbound holder (null key) when the value is not registered. */
    public Holder.Reference<T> holder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : new Holder.Reference<>(null, value);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public Optional<T> m_6612_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.m_205785_().m_135782_();
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
