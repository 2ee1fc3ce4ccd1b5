// Stand-in for net.minecraftforge.registries.DeferredRegister, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/** Collects entries for one registry and adds them when RegisterEvent for it reaches the mod bus. */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    /** Per id: creates the value, registers it and binds its RegistryObject. */
    private final Map<ResourceLocation, Runnable> entries = new LinkedHashMap<>();

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id);
        Runnable add = () -> {
            I value = sup.get();
            registry.register(id, value);
            object.bind(value);
        };
        if (entries.putIfAbsent(id, add) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        return object;
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() == registry) {
            entries.values().forEach(Runnable::run);
        }
    }
}
