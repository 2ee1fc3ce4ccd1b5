// Stand-in for net.minecraft.world.item.TieredItem, written from the mod's calls.
package net.minecraft.world.item;

public class TieredItem extends Item {
    public TieredItem(Item.Properties properties) {
        super(properties);
    }
}
