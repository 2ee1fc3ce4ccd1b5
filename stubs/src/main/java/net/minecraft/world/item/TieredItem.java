// Stand-in for net.minecraft.world.item.TieredItem, written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A tool or weapon; held in the main hand it adds its attack damage and attack speed modifiers. */
public class TieredItem extends Item {
    private final float attackDamage;
    private final float attackSpeed;

    public TieredItem(Item.Properties properties) {
        this(properties, 0, 0);
    }

    public TieredItem(Item.Properties properties, float attackDamage, float attackSpeed) {
        super(properties);
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND
            ? ImmutableMultimap.of(Attributes.f_22281_, new AttributeModifier(attackDamage),
                Attributes.f_22283_, new AttributeModifier(attackSpeed))
            : super.m_7167_(slot);
    }
}
