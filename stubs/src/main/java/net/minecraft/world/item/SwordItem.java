// Stand-in for net.minecraft.world.item.SwordItem, written from the mod's calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Item.Properties properties) {
        super(properties);
    }

    public SwordItem(Item.Properties properties, float attackDamage, float attackSpeed) {
        super(properties, attackDamage, attackSpeed);
    }
}
