// Stand-in for net.minecraft.world.item.DiggerItem, written from the mod's calls.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Item.Properties properties) {
        super(properties);
    }

    public DiggerItem(Item.Properties properties, float attackDamage, float attackSpeed) {
        super(properties, attackDamage, attackSpeed);
    }
}
