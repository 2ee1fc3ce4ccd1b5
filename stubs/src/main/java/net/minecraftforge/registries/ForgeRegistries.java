// Stand-in for net.minecraftforge.registries.ForgeRegistries, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

public final class ForgeRegistries {
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(new ResourceLocation("menu"));

    private ForgeRegistries() {
    }
}
