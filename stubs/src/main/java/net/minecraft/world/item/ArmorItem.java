// Stand-in for net.minecraft.world.item.ArmorItem, written from the mod's calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public ArmorItem(Item.Properties properties) {
        super(properties);
    }
}
