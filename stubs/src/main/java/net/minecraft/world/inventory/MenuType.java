// Stand-in for net.minecraft.world.inventory.MenuType, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/** A kind of menu; builds menus of that kind on either side. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier, FeatureFlagSet requiredFeatures) {
        this.supplier = supplier;
    }

    public T create(int containerId, Inventory inventory) {
        return supplier.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
