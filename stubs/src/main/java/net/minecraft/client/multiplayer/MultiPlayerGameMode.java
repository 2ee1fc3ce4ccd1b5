// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode, written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/** The client's side of the player's actions. */
public class MultiPlayerGameMode {
    /**
     * Applies a slot click to the player's open menu when it is the menu with that id, and sends it
     * to the server, whose next inventory sync settles the result.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.containerId == containerId) {
            menu.clicked(slotId, button, clickType, player);
            ClientPacketListener connection = Minecraft.m_91087_().getConnection();
            if (connection != null) {
                connection.sendClick(containerId, slotId, button, clickType);
            }
        }
    }
}
