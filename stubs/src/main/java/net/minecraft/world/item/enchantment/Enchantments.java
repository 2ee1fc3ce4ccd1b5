// Stand-in for net.minecraft.world.item.enchantment.Enchantments, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment MENDING = register("mending", 1);

    private Enchantments() {
    }

    /**
     * Only the max level is given; Minecraft enchantments also take rarity, category and slots.
     */
    private static Enchantment register(String id, int maxLevel) {
        return BuiltInRegistries.ENCHANTMENT.register(new ResourceLocation(id), new Enchantment(maxLevel));
    }
}
