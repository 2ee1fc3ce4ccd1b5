// Stand-in for net.minecraft.world.item.ArmorItem, written from the mod's calls.
package net.minecraft.world.item;

/**
 * Gives no armour attribute modifiers, unlike vanilla.
 */
public class ArmorItem extends Item {
    private final int defense;
    private final float toughness;

    public ArmorItem(Item.Properties properties, int defense, float toughness) {
        super(properties);
        this.defense = defense;
        this.toughness = toughness;
    }

    /** getDefense */
    public int m_40404_() {
        return defense;
    }

    /** getToughness */
    public float m_40405_() {
        return toughness;
    }
}
