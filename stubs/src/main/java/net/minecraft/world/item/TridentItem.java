// Stand-in for net.minecraft.world.item.TridentItem, written from the mod's calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
