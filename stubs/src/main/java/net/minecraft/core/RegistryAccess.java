// Stand-in for net.minecraft.core.RegistryAccess, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The built-in registries (items, blocks, enchantments). */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            // Only item, block and enchantment keys are found, so any other key throws here,
            // unlike the game.
            Registry<?> registry = BuiltInRegistries.lookup(key);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<E>) registry;
        }
    };

    /** registryOrThrow */
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);
}
