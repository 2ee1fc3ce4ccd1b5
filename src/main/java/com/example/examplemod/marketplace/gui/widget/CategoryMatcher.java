package com.example.examplemod.marketplace.gui.widget;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Classifies marketplace items into categories for filtering.
 *
 * Categories:
 * - ALL: Everything
 * - COMBAT: Swords, axes, bows, armor, shields (weapon-type items)
 * - TOOLS: Mining tools, wrenches, shears, utility items
 * - MATERIALS: Ingots, gems, ores, nuggets, dusts, natural resources
 * - MAGIC: Enchanted items, potions, books, fantasy/magic content
 * - TECH: Modded technology, machines, power, redstone
 * - MISC: Everything else (catch-all category)
 *
 * Matching strategy:
 * 1. Check item type (instanceof DiggerItem, SwordItem, ArmorItem, etc)
 * 2. Check item tags
 * 3. Check item name keywords (contains "ingot", "potion", etc)
 * 4. Check if enchanted
 * 5. Check registry id for tech-related keywords
 *
 * Items can match multiple categories.
 */
public class CategoryMatcher {

    /**
     * Determines if a MarketEntryView matches a category filter.
     *
     * @param entry The market entry to classify
     * @param filterCategory The category to check against
     * @return true if entry should appear in filtered results
     */
    public static boolean matchesCategory(MarketEntryView entry,
                                         CategoryIconRail.Category filterCategory) {
        // Tested before the empty check, so an empty stack still passes ALL but fails every other
        // category, including MISC.
        if (filterCategory == CategoryIconRail.Category.ALL) return true;

        ItemStack stack = entry.getDisplayStack();
        if (stack.m_41619_()) return false;

        return switch (filterCategory) {
            case MAGIC -> isMagic(stack);
            case COMBAT -> isCombat(stack);
            case TOOLS -> isTools(stack);
            case MATERIALS -> isMaterials(stack);
            case TECH -> isTech(stack);
            // The negation of the other five tests, so MISC never overlaps another category.
            case MISC -> !isMagic(stack) && !isCombat(stack) && !isTools(stack)
                         && !isMaterials(stack) && !isTech(stack);
            // Only ALL reaches here, and it has already returned above.
            default -> true;
        };
    }

    /**
     * Is this a magical item? (enchanted, potion, book, spell-related)
     */
    private static boolean isMagic(ItemStack stack) {
        // Has enchantments
        if (!EnchantmentHelper.m_44831_(stack).isEmpty()) {
            return true;
        }

        // Item name contains magic keywords
        String itemName = stack.m_41720_().toString().toLowerCase();
        // The keyword tests here and below are plain substring tests on the item's lowercased
        // string form, not whole-word tests; "ore" matches any name containing those three
        // letters.
        return itemName.contains("potion") ||
               itemName.contains("book") ||
               itemName.contains("enchant") ||
               itemName.contains("magic") ||
               itemName.contains("spell") ||
               itemName.contains("totem") ||
               itemName.contains("charm") ||
               itemName.contains("amulet") ||
               itemName.contains("dragon_breath") ||
               itemName.contains("ender_pearl") ||
               itemName.contains("blaze_rod") ||
               itemName.contains("ghast_tear");
    }

    /**
     * Is this a combat item? (weapons and armor)
     */
    private static boolean isCombat(ItemStack stack) {
        Item item = stack.m_41720_();

        // Weapon-type items
        return item instanceof ArmorItem ||
               item instanceof ShieldItem ||
               item instanceof SwordItem ||
               item instanceof AxeItem ||
               item instanceof BowItem ||
               item instanceof CrossbowItem ||
               item instanceof TridentItem;
    }

    /**
     * Is this a tool? (mining, utility, wrenches, shears)
     */
    private static boolean isTools(ItemStack stack) {
        Item item = stack.m_41720_();

        // Digger items (pickaxe, shovel, etc)
        if (item instanceof DiggerItem) {
            return true;
        }

        // Tiered items that aren't swords
        if (item instanceof TieredItem &&
            !(item instanceof SwordItem)) {
            return true;
        }

        // Tool tags
        if (stack.m_204117_(ItemTags.f_271360_) ||
            stack.m_204117_(ItemTags.f_271138_) ||
            stack.m_204117_(ItemTags.f_271207_) ||
            stack.m_204117_(ItemTags.f_271298_)) {
            return true;
        }

        // Modded utility items by name
        String itemName = stack.m_41720_().toString().toLowerCase();
        return itemName.contains("wrench") ||
               itemName.contains("hammer") ||
               itemName.contains("screwdriver") ||
               itemName.contains("shears");
    }

    /**
     * Is this a crafting material? (ingots, gems, ores, nuggets, dusts)
     */
    private static boolean isMaterials(ItemStack stack) {
        // Check common item tags
        if (stack.m_204117_(ItemTags.f_13160_) ||
            stack.m_204117_(ItemTags.f_13182_) ||
            stack.m_204117_(ItemTags.f_13168_) ||
            stack.m_204117_(ItemTags.f_13165_) ||
            stack.m_204117_(ItemTags.f_198160_)) {
            return true;
        }

        // Check item names
        String itemName = stack.m_41720_().toString().toLowerCase();
        return itemName.contains("ingot") ||
               itemName.contains("gem") ||
               itemName.contains("dust") ||
               itemName.contains("ore") ||
               itemName.contains("nugget") ||
               itemName.contains("shard") ||
               itemName.contains("crystal") ||
               itemName.contains("essence") ||
               itemName.contains("raw_") ||
               itemName.contains("scrap") ||
               itemName.contains("debris") ||
               itemName.contains("block") && !itemName.contains("command"); // Material blocks
    }

    /**
     * Is this a tech item? (machines, power, redstone)
     */
    private static boolean isTech(ItemStack stack) {
        // Matches against the full namespaced id, so a keyword in the namespace alone is enough.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (itemId == null) return false;

        String fullPath = itemId.toString().toLowerCase();

        // Tech-related keywords
        return fullPath.contains("machine") ||
               fullPath.contains("cable") ||
               fullPath.contains("pipe") ||
               fullPath.contains("conduit") && !fullPath.contains("minecraft:conduit") ||
               fullPath.contains("energy") ||
               fullPath.contains("power") ||
               fullPath.contains("generator") ||
               fullPath.contains("motor") ||
               fullPath.contains("battery") ||
               fullPath.contains("capacitor") ||
               fullPath.contains("mechanism") ||
               fullPath.contains("circuit") ||
               fullPath.contains("processor") ||
               fullPath.contains("conveyor") ||
               fullPath.contains("furnace") && !fullPath.equals("minecraft:furnace") ||
               fullPath.contains("hopper") ||
               fullPath.contains("piston") ||
               fullPath.contains("redstone") ||
               fullPath.contains("repeater") ||
               fullPath.contains("comparator");
    }
}
