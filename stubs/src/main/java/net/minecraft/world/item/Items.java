// Stand-in for net.minecraft.world.item.Items, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;

/** The vanilla items the mod names, plus a few for play, with their real stack sizes and durability. */
public final class Items {
    public static final Item AIR = plain("air");
    public static final Item STONE = plain("stone");
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()), ItemTags.f_13165_);
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()), ItemTags.f_198160_);
    public static final Item GRASS_BLOCK = register("grass_block", new Item(new Item.Properties()), ItemTags.f_198160_);
    public static final Item OAK_LOG = register("oak_log", new Item(new Item.Properties()), ItemTags.f_13182_);
    public static final Item OAK_PLANKS = register("oak_planks", new Item(new Item.Properties()), ItemTags.f_13168_);
    public static final Item COAL_ORE = plain("coal_ore");
    public static final Item IRON_ORE = plain("iron_ore");
    public static final Item GOLD_ORE = plain("gold_ore");
    public static final Item DIAMOND_ORE = plain("diamond_ore");
    public static final Item EMERALD_ORE = plain("emerald_ore");
    public static final Item FURNACE = plain("furnace");
    /** CHEST */
    public static final Item f_42009_ = plain("chest");
    /** BARRIER */
    public static final Item f_42127_ = plain("barrier");
    public static final Item COAL = register("coal", new Item(new Item.Properties()), ItemTags.f_13160_);
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()), ItemTags.f_13160_);
    public static final Item RAW_IRON = plain("raw_iron");
    /** IRON_INGOT */
    public static final Item f_42416_ = plain("iron_ingot");
    public static final Item GOLD_INGOT = plain("gold_ingot");
    public static final Item DIAMOND = plain("diamond");
    public static final Item EMERALD = plain("emerald");
    public static final Item LAPIS_LAZULI = plain("lapis_lazuli");
    /** REDSTONE */
    public static final Item f_42451_ = plain("redstone");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties().durability(250), 5, -2.4f));
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = register("diamond_sword", new SwordItem(new Item.Properties().durability(1561), 6, -2.4f));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(new Item.Properties().durability(250)), ItemTags.f_271360_);
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = register("diamond_pickaxe", new PickaxeItem(new Item.Properties().durability(1561)), ItemTags.f_271360_);
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250), 8, -3.1f), ItemTags.f_271207_);
    public static final Item IRON_SHOVEL = register("iron_shovel", new DiggerItem(new Item.Properties().durability(250)), ItemTags.f_271138_);
    public static final Item IRON_HOE = register("iron_hoe", new DiggerItem(new Item.Properties().durability(250)), ItemTags.f_271298_);
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(new Item.Properties().durability(165), 2, 0));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(new Item.Properties().durability(240), 6, 0));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(new Item.Properties().durability(225), 5, 0));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(new Item.Properties().durability(195), 2, 0));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(new Item.Properties().durability(528), 8, 2));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)));
    /** MINECART */
    public static final Item f_42449_ = register("minecart", new Item(new Item.Properties().stacksTo(1)));
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC)));

    private Items() {
    }

    /**
     * Block-named entries here, such as stone, the ores, chest and furnace, are plain Items with
     * no link to the Blocks entries, whereas Minecraft registers them as BlockItems that place
     * their block.
     */
    private static Item plain(String id) {
        return register(id, new Item(new Item.Properties()));
    }

    @SafeVarargs
    private static Item register(String id, Item item, TagKey<Item>... tags) {
        BuiltInRegistries.f_257033_.register(new ResourceLocation(id), item);
        for (TagKey<Item> tag : tags) {
            // Tags are fixed here at registration; in Minecraft, item tags come from data-pack tag
            // files bound when data loads, not from code.
            item.m_204114_().addTag(tag);
        }
        return item;
    }
}
