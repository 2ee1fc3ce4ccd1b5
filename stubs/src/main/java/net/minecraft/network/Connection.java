// Stand-in for net.minecraft.network.Connection, written from the mod's calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** The link of one player to its client. */
public interface Connection {
    /** A mod channel message: channel name, the message id and the bytes the encoder wrote. */
    void sendModMessage(ResourceLocation channel, int id, byte[] payload);

    /** A chat (actionBar false) or action-bar message; only the server sends these. */
    default void sendSystemMessage(Component message, boolean actionBar) {
    }
}
