// Stand-in for net.minecraft.network.Connection, written from the mod's calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/** The link of one player to its client (on the server), or of the client to the server. */
public interface Connection {
    /** A mod channel message: channel name, the message id and the bytes the encoder wrote. */
    void sendModMessage(ResourceLocation channel, int id, byte[] payload);

    /** A chat (actionBar false) or action-bar message; only the server sends these. */
    default void sendSystemMessage(Component message, boolean actionBar) {
    }

    /** The server opened a menu for this player; its client opens the screen registered for the type. */
    default void openMenu(int containerId, MenuType<?> type, Component title) {
    }

    /** The player died and was replaced by a new one (empty inventory, new capabilities). */
    default void respawned(Player newPlayer) {
    }
}
