// Stand-in for net.minecraft.server.Main (the dedicated server's start), written from the mod's calls.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts the server: loads the mods on the class path, creates or loads the world, listens for
 * clients and reads console commands from standard input until "stop".
 * Settings (argument or system property, with defaults): --world / mc.world (world),
 * --host / mc.host (127.0.0.1), --port / mc.port (25565).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path world = Path.of(setting(args, "world", "world"));
        String host = setting(args, "host", "127.0.0.1");
        int port = Integer.parseInt(setting(args, "port", "25565"));

        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        DedicatedServer server = new DedicatedServer(world.toAbsolutePath());
        server.startServer();
        server.listen(host, port);
        System.out.println("Server started: world " + world.toAbsolutePath() + ", port " + port
            + ". Type commands here (op, give, enchant, kill, mobkill, blockbreak, credits, market, stop).");

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.execute(() -> Commands.performCommand(server.createCommandSourceStack(), command));
                    }
                }
            } catch (IOException e) {
                // console closed: the server keeps running until "stop"
            }
        }, "Server console");
        console.setDaemon(true);
        console.start();

        server.runServer();
        System.out.println("Server stopped");
    }

    /** --name value from the arguments, else the system property mc.name, else the default. */
    public static String setting(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--" + name)) {
                return args[i + 1];
            }
        }
        return System.getProperty("mc." + name, fallback);
    }
}
