// Stand-in for net.minecraft.world.item.AxeItem, written from the mod's calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }

    public AxeItem(Item.Properties properties, float attackDamage, float attackSpeed) {
        super(properties, attackDamage, attackSpeed);
    }
}
