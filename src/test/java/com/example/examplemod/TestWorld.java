package com.example.examplemod;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.NetworkHandler;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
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
    private final Deque<Runnable> inFlight = new ArrayDeque<>();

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
        player.connection = (channel, id, payload) -> inbox.add(NetworkRegistry.channel(channel).decode(id, payload));
        return player;
    }

    /** Sends a message from this player's client through the mod's channel. */
    public void send(ServerPlayer from, Object message) {
        Connection client = NetworkRegistry.clientConnection;
        NetworkRegistry.clientConnection = (channel, id, payload) ->
            NetworkRegistry.channel(channel).dispatch(id, payload, new NetworkEvent.Context(from, server));
        NetworkHandler.sendToServer(message);
        NetworkRegistry.clientConnection = client;
    }

    /**
     * The one client of this JVM, logged in as name: what it sends reaches the server and what the
     * server sends it reaches its handlers, each message when {@link #pump()} delivers it.
     */
    public Minecraft connect(String name) {
        ServerPlayer player = join(name);
        Minecraft mc = new Minecraft(640, 360);
        mc.f_91073_ = new ClientLevel();
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, player.m_36316_());
        Connection record = player.connection;
        player.connection = (channel, id, payload) -> {
            record.sendModMessage(channel, id, payload);
            inFlight.add(() -> NetworkRegistry.channel(channel).dispatch(id, payload, new NetworkEvent.Context(null, mc)));
        };
        NetworkRegistry.clientConnection = (channel, id, payload) -> inFlight.add(() ->
            NetworkRegistry.channel(channel).dispatch(id, payload, new NetworkEvent.Context(server.m_6846_().getPlayerByName(name), server)));
        return mc;
    }

    /** Delivers the messages in flight, and those they cause, until none is left. */
    public void pump() {
        for (Runnable delivery; (delivery = inFlight.poll()) != null; ) {
            delivery.run();
        }
    }

    /** What the server sent this player, of one message type, oldest first. */
    public <T> List<T> received(ServerPlayer player, Class<T> type) {
        return received.getOrDefault(player, List.of()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    public int command(ServerPlayer player, String line) {
        return Commands.performCommand(player.createCommandSourceStack(), line);
    }

    /** How many of this item the player's market inventory holds. */
    public static int marketCount(Player player, Item item) {
        MarketInventoryCapability market = MarketInventoryCapability.getMarketInventory(player);
        int count = 0;
        for (int i = 0; i < market.getSlots(); i++) {
            if (market.getStackInSlot(i).m_41720_() == item) {
                count += market.getStackInSlot(i).m_41613_();
            }
        }
        return count;
    }

    public static String text(List<Component> messages) {
        return String.join("\n", messages.stream().map(Component::getString).toList());
    }

    /** What one frame of the client's current screen shows, as GuiGraphics.describe prints it. */
    public static String screen(Minecraft mc) {
        return mc.renderFrame(0, 0).describe();
    }

    /** Clicks (press and release) the middle of the visible text that reads label, as a person would. */
    public void click(Minecraft mc, String label) {
        GuiGraphics.Entry text = mc.renderFrame(0, 0).entries().stream()
            .filter(e -> e.kind().equals("text") && !e.clipped() && e.text().equals(label))
            .findFirst().orElseThrow(() -> new AssertionError("no \"" + label + "\" on screen:\n" + screen(mc)));
        double x = (text.x1() + text.x2()) / 2.0;
        double y = (text.y1() + text.y2()) / 2.0;
        mc.mouseClicked(x, y, 0);
        mc.mouseReleased(x, y, 0);
        pump();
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
