// Stand-in for net.minecraft.world.item.Item, written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public Rarity getRarity() {
        return rarity;
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.holder(this);
    }

    /** getDescriptionId: "item.<namespace>.<path>" */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The item's name, from its id: diamond_sword -> "Diamond Sword". */
    public Component getName() {
        // Vanilla returns a translatable component keyed by the description id, not a literal
        // built from the id.
        return Component.m_237113_(BuiltInRegistries.f_257033_.m_7981_(this).toDisplayName());
    }

    /** The registry path, e.g. "diamond_sword". */
    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).getPath();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;

        /**
         * Vanilla throws here when a durability is already set, but this stub accepts both.
         */
        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        /** Damageable items stack to 1. */
        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }

    /** getDefaultAttributeModifiers: what holding or wearing the item in the slot adds; none for a plain item. */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }
}
