// Stand-in for net.minecraft.core.registries.BuiltInRegistries, written from the mod's calls.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** ITEM (default: minecraft:air) */
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedRegistry<>(new ResourceLocation("air"), Registries.f_256913_);
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(new ResourceLocation("air"), Registries.BLOCK);
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);
    /**
     * Only these three registries exist, so lookup gives null for every other key, and none is
     * ever frozen, unlike the game's.
     */
    private static final List<Registry<?>> ALL = List.of(f_257033_, BLOCK, ENCHANTMENT);

    static {
        // Fill the registries whichever class is touched first.
        for (String holder : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.item.enchantment.Enchantments")) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    private BuiltInRegistries() {
    }

    /** The built-in registry with that key, or null. */
    public static Registry<?> lookup(ResourceKey<?> key) {
        for (Registry<?> registry : ALL) {
            if (registry.key().equals(key)) {
                return registry;
            }
        }
        return null;
    }
}
