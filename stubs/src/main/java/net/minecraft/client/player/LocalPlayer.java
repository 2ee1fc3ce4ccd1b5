// Stand-in for net.minecraft.client.player.LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

/** The client's own player; messages shown to it are recorded and printed. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the open menu here and tells the server, which gives the carried stack back. */
    @Override
    public void closeContainer() {
        int containerId = f_36096_.containerId;
        super.closeContainer();
        ClientPacketListener connection = Minecraft.m_91087_().getConnection();
        if (connection != null) {
            connection.sendCloseMenu(containerId);
        }
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
