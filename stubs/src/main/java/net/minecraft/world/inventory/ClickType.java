// Stand-in for net.minecraft.world.inventory.ClickType, written from the mod's calls.
package net.minecraft.world.inventory;

/** PICKUP: plain click (button 0 whole stack, 1 half / one); QUICK_MOVE: shift-click. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
