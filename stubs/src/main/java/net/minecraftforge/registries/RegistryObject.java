// Stand-in for net.minecraftforge.registries.RegistryObject, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** The value a DeferredRegister registered under an id; available once RegisterEvent has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        T result = value;
        if (result == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return result;
    }
}
