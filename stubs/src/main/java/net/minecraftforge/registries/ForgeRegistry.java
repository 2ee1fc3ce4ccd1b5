// Stand-in for net.minecraftforge.registries.ForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    /**
     * This stub never locks, unlike Forge's registry, which refuses registration once frozen after
     * loading.
     */
    @Override
    public synchronized void register(ResourceLocation key, V value) {
        V old = byKey.put(key, value);
        if (old != null) {
            byValue.remove(old);
        }
        byValue.put(value, key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }
}
