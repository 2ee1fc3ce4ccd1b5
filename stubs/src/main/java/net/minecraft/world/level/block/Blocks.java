// Stand-in for net.minecraft.world.level.block.Blocks, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The blocks the mod names plus a few for play (stone, dirt, wood, ores). */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block CHEST = register("chest");
    public static final Block FURNACE = register("furnace");

    private Blocks() {
    }

    /**
     * Blocks get no properties here; Minecraft gives each its own hardness, sound and other
     * behaviour properties.
     */
    private static Block register(String id) {
        return BuiltInRegistries.BLOCK.register(new ResourceLocation(id), new Block());
    }
}
