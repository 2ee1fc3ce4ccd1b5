// Stand-in for net.minecraft.world.MenuProvider, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** A menu factory with the title its screen shows. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
