package com.example.examplemod.marketplace.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Helper functions for displaying item information with enchantments, modifiers, and stats.
 *
 * Uses the stack's hover name so custom item names are shown
 * (e.g., "ThorSword" instead of "Diamond Sword").
 */
public class ItemDisplayUtil {

    /**
     * Gets the display name for an item, respecting custom names.
     * Uses the stack's hover name, which returns the custom name if one exists.
     */
    public static Component getDisplayName(ItemStack stack) {
        return stack.m_41786_();
    }

    /**
     * Builds enchantment/modifier lines to display.
     * @param stack ItemStack to analyze
     * @param maxLines Maximum number of lines (0 = unlimited)
     * @return List of formatted Components showing enchantments
     */
    public static List<Component> buildModifierLines(ItemStack stack, int maxLines) {
        List<Component> lines = new ArrayList<>();

        // Check for enchantments
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (!enchantments.isEmpty()) {
            int count = 0;
            // Lines follow the iteration order of the map returned by m_44831_.
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                // A maxLines of 0 or below means no limit, since both checks need a positive
                // value.
                if (maxLines > 0 && count >= maxLines) break;

                Enchantment enchant = entry.getKey();
                int level = entry.getValue();

                // Build enchantment name with level
                String enchName = enchant.m_44700_(level).getString();

                Component line = Component.m_237113_(enchName)
                    .m_130940_(ChatFormatting.GRAY);
                lines.add(line);
                count++;
            }

            // With 5 enchantments and maxLines 3, three names are listed followed by "+2 more...".
            if (maxLines > 0 && enchantments.size() > maxLines) {
                lines.add(Component.m_237113_("+" + (enchantments.size() - maxLines) + " more...")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }

        // Check if item has a custom name (modifier)
        if (stack.m_41788_()) {
            // The custom-name line is added after the limit check and is not counted against
            // maxLines.
            lines.add(Component.m_237113_("Custom")
                .m_130944_(ChatFormatting.ITALIC, ChatFormatting.DARK_PURPLE));
        }

        return lines;
    }

    /**
     * Builds complete tooltip lines including name, enchantments, and stats.
     * @param stack ItemStack to analyze
     * @return List of formatted Components for tooltip
     */
    public static List<Component> buildTooltipLines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();

        // Line 1: Item name (custom or vanilla)
        lines.add(getDisplayName(stack));

        // Line 2: Enchantments
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (!enchantments.isEmpty()) {
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                Enchantment enchant = entry.getKey();
                int level = entry.getValue();
                String enchName = enchant.m_44700_(level).getString();

                // Tooltip enchantments are indented two spaces and never truncated, unlike
                // buildModifierLines.
                Component line = Component.m_237113_("  " + enchName)
                    .m_130940_(ChatFormatting.GRAY);
                lines.add(line);
            }
        }

        // Line 3+: Stats (Damage, Armor, Durability)
        ItemStats stats = extractStats(stack);
        if (stats.hasDamage) {
            lines.add(Component.m_237113_("  Damage: " + String.format("%.1f", stats.damage))
                .m_130940_(ChatFormatting.DARK_GREEN));
        }
        if (stats.hasAttackSpeed) {
            lines.add(Component.m_237113_("  Attack Speed: " + String.format("%.1f", stats.attackSpeed))
                .m_130940_(ChatFormatting.DARK_GREEN));
        }
        if (stats.hasArmor) {
            lines.add(Component.m_237113_("  Armor: " + stats.armor)
                .m_130940_(ChatFormatting.BLUE));
        }
        if (stats.hasToughness) {
            lines.add(Component.m_237113_("  Toughness: " + String.format("%.1f", stats.toughness))
                .m_130940_(ChatFormatting.BLUE));
        }
        if (stats.hasDurability) {
            ChatFormatting durabilityColor = ChatFormatting.WHITE;
            // Below 25% is red, below 50% gold, otherwise white. 99/400 is red, exactly 100/400 is
            // gold and 200/400 is white.
            float durabilityPercent = (float) stats.durability / stats.maxDurability;
            if (durabilityPercent < 0.25f) {
                durabilityColor = ChatFormatting.RED;
            } else if (durabilityPercent < 0.5f) {
                durabilityColor = ChatFormatting.GOLD;
            }

            lines.add(Component.m_237113_("  Durability: " + stats.durability + "/" + stats.maxDurability)
                .m_130940_(durabilityColor));
        }

        return lines;
    }

    /**
     * Data class for item stats
     */
    public static class ItemStats {
        public boolean hasDamage = false;
        public float damage = 0;

        public boolean hasAttackSpeed = false;
        public float attackSpeed = 0;

        public boolean hasArmor = false;
        public int armor = 0;

        public boolean hasToughness = false;
        public float toughness = 0;

        public boolean hasDurability = false;
        public int durability = 0;
        public int maxDurability = 0;
    }

    /**
     * Extracts item stats (damage, armor, durability) from ItemStack
     */
    public static ItemStats extractStats(ItemStack stack) {
        ItemStats stats = new ItemStats();

        Item item = stack.m_41720_();

        // Extract weapon stats: the item's main-hand modifiers over a player's base attack damage
        // of 1 and attack speed of 4
        if (item instanceof SwordItem || item instanceof AxeItem) {
            stats.hasDamage = true;
            stats.damage = 1.0f + mainHandModifier(stack, Attributes.f_22281_);
            stats.hasAttackSpeed = true;
            stats.attackSpeed = 4.0f + mainHandModifier(stack, Attributes.f_22283_);
        }

        // Extract armor stats
        if (item instanceof ArmorItem armorItem) {
            stats.hasArmor = true;
            stats.armor = armorItem.m_40404_();
            stats.hasToughness = true;
            stats.toughness = armorItem.m_40405_();
        }

        // Extract durability
        if (stack.m_41763_()) {
            stats.hasDurability = true;
            stats.durability = stack.m_41776_() - stack.m_41773_();
            stats.maxDurability = stack.m_41776_();
        }

        return stats;
    }

    private static float mainHandModifier(ItemStack stack, Attribute attribute) {
        return (float) stack.m_41638_(EquipmentSlot.MAINHAND).get(attribute).stream()
            .mapToDouble(AttributeModifier::m_22218_).sum();
    }

    /**
     * Returns Roman numeral representation for enchantment level
     */
    private static String getRomanNumeral(int level) {
        // Levels 1 to 10 get numerals. Anything else, including 0 and negatives, falls back to the
        // plain decimal, so 11 gives "11".
        return switch (level) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            default -> String.valueOf(level);
        };
    }
}
