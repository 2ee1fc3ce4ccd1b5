// Stand-in for net.minecraft.server.level.ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.OptionalInt;

/** A player on the server; messages go on to its client connection when one is attached. */
public class ServerPlayer extends Player {
    /** The link to this player's client; null when none is attached. */
    public Connection connection;
    private final MinecraftServer server;
    private final ServerLevel level;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.level = level;
    }

    public ServerLevel m_284548_() {
        return level;
    }

    /** The op level of this player's name (0 for non-ops). */
    public int getPermissionLevel() {
        return server.m_6846_().getOpLevel(m_36316_().getName());
    }

    /** A command source for commands typed by this player; feedback goes to its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> m_5661_(message, false), getPermissionLevel(), level, server,
            this, m_36316_().getName());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        if (connection != null) {
            connection.sendSystemMessage(message, actionBar);
        }
    }

    /** Closes any open menu, builds the provider's menu with the next container id (1-100) and opens it. */
    @Override
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (f_36096_ != f_36095_) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, m_150109_(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        f_36096_ = menu;
        if (connection != null) {
            connection.openMenu(containerCounter, menu.getType(), provider.getDisplayName());
        }
        return OptionalInt.of(containerCounter);
    }
}
