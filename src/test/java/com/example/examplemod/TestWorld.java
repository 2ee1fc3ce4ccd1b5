package com.example.examplemod;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.NetworkHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.FrameLink;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The server as its main starts it (mods loaded by the loader, a temporary world, loopback on a
 * free port), ticked by the test thread. Players join over TCP: the one game client of this JVM
 * ({@link #connect}) or plain connections ({@link #join}) that send the mod's messages through its
 * channel and record, decoded by that channel, what the server sends them.
 */
public final class TestWorld implements AutoCloseable {
    static {
        ModLoader.loadMods(Dist.CLIENT);
    }

    public final Path dir;
    public final DedicatedServer server;
    private final int port;
    private final Map<String, Plain> plains = new ConcurrentHashMap<>();
    private Minecraft mc;
    private ClientPacketListener client;

    public TestWorld() throws IOException {
        this(Files.createTempDirectory("world"));
    }

    public TestWorld(Path dir) {
        this.dir = dir;
        this.server = new DedicatedServer(dir);
        server.startServer();
        try {
            port = server.listen("127.0.0.1", 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return port;
    }

    public ServerLevel level() {
        return server.m_129783_();
    }

    /** A player on a plain connection; returns the server's player. */
    public ServerPlayer join(String name) {
        Plain plain = new Plain(name);
        plains.put(name, plain);
        await(() -> server.m_6846_().getPlayerByName(name) != null, () -> { });
        return server.m_6846_().getPlayerByName(name);
    }

    /** The player's plain connection closes, and the server handles the logout. */
    public void quit(ServerPlayer player) {
        plains.remove(player.m_36316_().getName()).link.close();
        await(() -> !server.m_6846_().m_11314_().contains(player), () -> { });
    }

    /**
     * Sends a message from this player's connection (plain, or the client's) through the mod's
     * channel, and waits till it is handled.
     */
    public void send(ServerPlayer from, Object message) {
        Plain plain = plains.get(from.m_36316_().getName());
        if (plain == null) {
            NetworkHandler.INSTANCE.sendTo(client, message);
            pump();
        } else {
            NetworkHandler.INSTANCE.sendTo(plain, message);
            plain.sync();
        }
    }

    /** What the server sent this player's plain connection, of one message type, oldest first. */
    public <T> List<T> received(ServerPlayer player, Class<T> type) {
        Plain plain = plains.get(player.m_36316_().getName());
        plain.sync();
        return plain.received.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The one client of this JVM, logged in as name over TCP. */
    public Minecraft connect(String name) {
        mc = new Minecraft(640, 360);
        try {
            client = ClientPacketListener.connect(mc, "127.0.0.1", port, name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        await(client::isLoggedIn, mc::runTasks);
        pump();
        return mc;
    }

    /**
     * Lets the client and the server handle everything in flight, and what that causes, until the
     * client sends nothing more.
     */
    public void pump() {
        if (client != null) {
            int sent;
            do {
                sent = client.sentCount();
                mc.renderFrame(0, 0);
                int ping = client.ping();
                await(() -> client.lastPong() >= ping, mc::runTasks);
            } while (client.sentCount() != sent);
        }
        plains.values().forEach(Plain::sync);
    }

    /** Handles the server's handed-over work, and runs also between checks, until done (10 s at most). */
    private void await(BooleanSupplier done, Runnable also) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the server or client");
            }
            server.processPendingWork();
            also.run();
            Thread.onSpinWait();
        }
    }

    public int command(ServerPlayer player, String line) {
        return Commands.performCommand(player.createCommandSourceStack(), line);
    }

    /** Runs a command line on the server console; returns the command's result. */
    public int console(String line) {
        return Commands.performCommand(server.createCommandSourceStack(), line);
    }

    /** What one frame of the client's current screen shows, as GuiGraphics.describe prints it. */
    public static String screen(Minecraft mc) {
        return mc.renderFrame(0, 0).describe();
    }

    /** Clicks (press and release) the middle of the visible text that reads label, as a person would. */
    public void click(Minecraft mc, String label) {
        click(mc, label, 0);
    }

    /** As click(mc, label), for the first such text at or below minY. */
    public void click(Minecraft mc, String label, int minY) {
        GuiGraphics.Entry text = find(mc, label, minY);
        click(mc, (text.x1() + text.x2()) / 2.0, (text.y1() + text.y2()) / 2.0);
    }

    /** Clicks the middle of the first item with this id that the client's screen shows. */
    public void clickItem(Minecraft mc, String itemId) {
        GuiGraphics.Entry item = mc.renderFrame(0, 0).entries().stream()
            .filter(e -> e.kind().equals("item") && !e.clipped() && e.text().equals(itemId))
            .findFirst().orElseThrow(() -> new AssertionError("no " + itemId + " on screen:\n" + screen(mc)));
        click(mc, item.x1() + 8, item.y1() + 8);
    }

    /** The first visible text on the client's screen that reads label, at or below minY. */
    public static GuiGraphics.Entry find(Minecraft mc, String label, int minY) {
        return mc.renderFrame(0, 0).entries().stream()
            .filter(e -> e.kind().equals("text") && !e.clipped() && e.text().equals(label) && e.y1() >= minY)
            .findFirst().orElseThrow(() -> new AssertionError("no \"" + label + "\" on screen:\n" + screen(mc)));
    }

    /** Clicks at x,y on the screen as it now stands (one frame is drawn first, as a person sees it). */
    public void click(Minecraft mc, double x, double y) {
        mc.renderFrame(0, 0);
        mc.mouseClicked(x, y, 0);
        mc.mouseReleased(x, y, 0);
        pump();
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

    /** Fills the player's market slots from..to-1 with full stacks of stone named apart, so none merge. */
    public static void fillMarketWithStone(Player player, int from, int to) {
        for (int i = from; i < to; i++) {
            ItemStack named = new ItemStack(Items.COBBLESTONE, 99);
            named.setHoverName(Component.m_237113_("Stone " + i));
            MarketInventoryCapability.getMarketInventory(player).setStackInSlot(i, named);
        }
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
        if (client != null) {
            client.disconnect();
        }
        plains.values().forEach(p -> p.link.close());
        server.stopServer();
        NetworkRegistry.clientConnection = null;
    }

    /** A player's connection without a game client: logs in, sends mod messages, records replies. */
    private final class Plain implements Connection {
        final FrameLink link;
        final List<Object> received = new CopyOnWriteArrayList<>();
        volatile int lastPong;
        int pings;

        Plain(String name) {
            try {
                link = new FrameLink(new Socket("127.0.0.1", port));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            link.startReading("Test connection " + name, (type, in) -> {
                switch (type) {
                    case MOD -> received.add(NetworkRegistry.channel(new ResourceLocation(in.m_130277_()))
                        .decode(in.m_130242_(), readPayload(in)));
                    case PONG -> lastPong = in.m_130242_();
                    default -> { }
                }
            }, () -> { });
            link.send(FrameLink.Type.LOGIN, out -> {
                out.m_130070_(name);
                NetworkRegistry.writeVersions(out);
            });
        }

        private static byte[] readPayload(net.minecraft.network.FriendlyByteBuf in) {
            byte[] payload = new byte[in.m_130242_()];
            in.readBytes(payload);
            return payload;
        }

        @Override
        public void sendModMessage(ResourceLocation channel, int id, byte[] payload) {
            link.sendMod(channel, id, payload);
        }

        /** Waits until the server handled all this connection sent, and this connection got all it answered. */
        void sync() {
            int ping = ++pings;
            link.send(FrameLink.Type.PING, out -> out.m_130130_(ping));
            await(() -> lastPong >= ping, () -> { });
        }
    }
}
