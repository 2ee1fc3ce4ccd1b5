// Stand-in for net.minecraft.client.main.Main (the game client's start), written from the mod's calls.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The client: loads the mods on the client side, joins the server as NAME and is driven from
 * standard input as a person drives the game (see {@link #run}). Chat and action-bar messages print
 * as they arrive. Settings: --host / mc.host (127.0.0.1), --port / mc.port (25565),
 * --gui WIDTHxHEIGHT / mc.gui (640x360).
 */
public final class Main {
    private static final String HELP = "Commands: /<command>, inventory, click X Y [button], press X Y [button], "
        + "release X Y [button], drag X Y DX DY, scroll X Y DELTA, key CODE, type TEXT, screen, wait MS, quit";

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private static final long FRAME_MS = 50;
    private Screen shown;
    private long lastFrame;

    private Main(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * The game's Main parses options such as --username, opens a window and shows the title
     * screen; this one takes the player name as its first argument and joins the server at once,
     * driven by console lines.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length == 0 || args[0].startsWith("--")) {
            System.err.println("Usage: Main NAME [--host H] [--port P] [--gui WxH]");
            System.exit(2);
        }
        String host = net.minecraft.server.Main.setting(args, "host", "127.0.0.1");
        int port = Integer.parseInt(net.minecraft.server.Main.setting(args, "port", "25565"));
        String[] gui = net.minecraft.server.Main.setting(args, "gui", "640x360").split("x");

        ModLoader.loadMods(Dist.CLIENT);
        Minecraft minecraft = new Minecraft(Integer.parseInt(gui[0]), Integer.parseInt(gui[1]));
        Main client = new Main(minecraft, ClientPacketListener.connect(minecraft, host, port, args[0]));
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line);
                }
            } catch (IOException ignored) {
                // end of input
            }
            console.add("quit");
        }, "Client console");
        reader.setDaemon(true);
        reader.start();

        client.waitUntil(() -> client.connection.isLoggedIn() || !client.connection.isOpen(), 10_000);
        if (!client.connection.isLoggedIn()) {
            System.out.println("Could not join: " + client.connection.getDisconnectReason());
            System.exit(1);
        }
        System.out.println("Joined " + host + ":" + port + " as " + args[0] + ". " + HELP);
        while (client.connection.isOpen()) {
            String line = console.poll(10, TimeUnit.MILLISECONDS);
            client.tick();
            if (line != null && !client.run(line.trim())) {
                break;
            }
        }
        if (!client.connection.isOpen()) {
            System.out.println("Disconnected: " + client.connection.getDisconnectReason());
        }
        client.connection.disconnect();
        System.exit(0);
    }

    /** Runs what arrived from the server, renders a frame as the game does, and reports a newly shown screen. */
    private void tick() {
        minecraft.runTasks();
        long now = System.currentTimeMillis();
        // The game draws a frame on every pass of its render loop, whether or not a screen is
        // open; here one is drawn at most once each FRAME_MS (50 ms), and only while a screen is
        // open.
        if (minecraft.f_91080_ != null && now - lastFrame >= FRAME_MS) {
            lastFrame = now;
            minecraft.renderFrame(0, 0);
        }
        if (minecraft.f_91080_ != shown) {
            shown = minecraft.f_91080_;
            System.out.println("[screen] " + (shown == null ? "closed" : shown.getClass().getSimpleName()));
        }
    }

    private void waitUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            tick();
            Thread.sleep(5);
        }
        tick();
    }

    /** One console line; false to quit. */
    boolean run(String line) throws InterruptedException {
        if (line.isEmpty()) {
            return true;
        }
        if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
            return true;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                // The game opens this screen when the inventory key is pressed; here the console's
                // inventory command does it.
                case "inventory" -> minecraft.m_91152_(new InventoryScreen(minecraft.f_91074_));
                case "click" -> {
                    int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                    minecraft.mouseClicked(num(w[1]), num(w[2]), button);
                    minecraft.mouseReleased(num(w[1]), num(w[2]), button);
                }
                case "press" -> minecraft.mouseClicked(num(w[1]), num(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                case "release" -> minecraft.mouseReleased(num(w[1]), num(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0);
                case "drag" -> minecraft.mouseDragged(num(w[1]), num(w[2]), 0, num(w[3]), num(w[4]));
                case "scroll" -> minecraft.mouseScrolled(num(w[1]), num(w[2]), num(w[3]));
                case "key" -> minecraft.keyPressed(Integer.parseInt(w[1]));
                case "type" -> line.substring(line.indexOf(' ') + 1).chars().forEach(c -> minecraft.charTyped((char) c));
                case "screen" -> System.out.println(minecraft.f_91080_ == null ? "(no screen)"
                    : minecraft.renderFrame(0, 0).describe());
                case "wait" -> waitUntil(() -> false, Long.parseLong(w[1]));
                case "quit" -> {
                    return false;
                }
                default -> System.out.println("Unknown command. " + HELP);
            }
        } catch (RuntimeException e) {
            System.out.println("Bad command '" + line + "': " + e + ". " + HELP);
        }
        tick();
        return true;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }
}
