// Stand-in for net.minecraft.commands.CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Who runs a command (console or a player): permission, level, entity and where feedback goes. */
public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;

    public CommandSourceStack(Consumer<Component> output, int permissionLevel, ServerLevel level,
                              MinecraftServer server, Entity entity, String textName) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.level = level;
        this.server = server;
        this.entity = entity;
        this.textName = textName;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Sends the feedback to this source; when broadcast, also to the other online ops as "[Name: msg]". */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component feedback = message.get();
        // The game sends feedback only when the source accepts it and is not silent, and its
        // broadcast checks the sendCommandFeedback and logAdminCommands rules; here the source
        // always gets it and the broadcast has no rule checks.
        output.accept(feedback);
        if (broadcastToOps) {
            Component admin = Component.m_237113_("[" + textName + ": ").m_7220_(feedback)
                .m_7220_(Component.m_237113_("]")).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player != entity && player.getPermissionLevel() >= 2) {
                    player.m_5661_(admin, false);
                }
            }
            if (entity != null) {
                LOGGER.info(admin.getString());
            }
        }
    }

    /** Sends the message to this source in red. */
    public void m_81352_(Component message) {
        output.accept(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
    }

    /** The entity running the command; null for the console. */
    public Entity m_81373_() {
        return entity;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }
}
