package com.example.examplemod;

import com.example.examplemod.network.NetworkHandler;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;

/**
 * An in-process server with the mod loaded as the loader loads it, and players whose connection
 * records what the mod sends them (decoded by the mod's own channel).
 */
public final class TestWorld implements AutoCloseable {
    static {
        ModLoader.loadMods(Dist.CLIENT);
    }

    public final Path dir;
    public final MinecraftServer server;
    private final Map<ServerPlayer, List<Object>> received = new ConcurrentHashMap<>();

    public TestWorld() throws IOException {
        this(Files.createTempDirectory("world"));
    }

    public TestWorld(Path dir) {
        this.dir = dir;
        this.server = new MinecraftServer(dir);
        server.startServer();
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    public ServerPlayer join(String name) {
        ServerPlayer player = server.m_6846_().login(new GameProfile(PlayerList.offlineUUID(name), name));
        List<Object> inbox = received.computeIfAbsent(player, p -> new ArrayList<>());
        player.connection = new Connection() {
            @Override
            public void sendModMessage(ResourceLocation channel, int id, byte[] payload) {
                inbox.add(NetworkRegistry.channel(channel).decode(id, payload));
            }

            @Override
            public void sendSystemMessage(Component message, boolean actionBar) {
            }
        };
        return player;
    }

    /** Sends a message from this player's client through the mod's channel. */
    public void send(ServerPlayer from, Object message) {
        NetworkRegistry.clientConnection = (channel, id, payload) ->
            NetworkRegistry.channel(channel).dispatch(id, payload, new NetworkEvent.Context(from, server));
        NetworkHandler.sendToServer(message);
    }

    /** What the server sent this player, of one message type, oldest first. */
    public <T> List<T> received(ServerPlayer player, Class<T> type) {
        return received.getOrDefault(player, List.of()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    public int command(ServerPlayer player, String line) {
        return Commands.performCommand(player.createCommandSourceStack(), line);
    }

    public static String text(List<Component> messages) {
        return String.join("\n", messages.stream().map(Component::getString).toList());
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
        }
    }

    @Override
    public void close() {
        server.stopServer();
        NetworkRegistry.clientConnection = null;
    }
}
