// Stand-in for net.minecraft.tags.ItemTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tag names; the members are bound when Items registers them. */
public final class ItemTags {
    /** PICKAXES */
    public static final TagKey<Item> f_271360_ = bind("pickaxes");
    /** SHOVELS */
    public static final TagKey<Item> f_271138_ = bind("shovels");
    /** AXES */
    public static final TagKey<Item> f_271207_ = bind("axes");
    /** HOES */
    public static final TagKey<Item> f_271298_ = bind("hoes");
    /** COALS */
    public static final TagKey<Item> f_13160_ = bind("coals");
    /** LOGS */
    public static final TagKey<Item> f_13182_ = bind("logs");
    /** PLANKS */
    public static final TagKey<Item> f_13168_ = bind("planks");
    /** STONE_TOOL_MATERIALS */
    public static final TagKey<Item> f_13165_ = bind("stone_tool_materials");
    /** DIRT */
    public static final TagKey<Item> f_198160_ = bind("dirt");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name) {
        return TagKey.create(Registries.f_256913_, new ResourceLocation(name));
    }
}
