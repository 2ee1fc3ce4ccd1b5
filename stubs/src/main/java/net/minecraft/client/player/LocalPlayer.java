// Stand-in for net.minecraft.client.player.LocalPlayer, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The client's own player; messages shown to it are recorded and printed. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
