// Stand-in for net.minecraft.world.item.ShieldItem, written from the mod's calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }
}
