// Stand-in for net.minecraft.server.dedicated.DedicatedServer, written from the mod's calls.
package net.minecraft.server.dedicated;

import com.mojang.logging.LogUtils;
import net.minecraft.network.FrameLink;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.VanillaCommands;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.slf4j.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server that clients join over TCP: accepts connections, ticks 20 times a second, syncs each
 * player's inventory after every tick and saves every few minutes and at the end.
 */
public class DedicatedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int AUTOSAVE_TICKS = 6000;
    private final List<ServerGamePacketListenerImpl> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public DedicatedServer(Path worldDir) {
        super(worldDir);
        VanillaCommands.register(getCommands());
    }

    /** Listens on host:port (port 0 = any free one) and returns the port it got. */
    public int listen(String host, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.add(new ServerGamePacketListenerImpl(this, new FrameLink(socket)));
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        LOGGER.warn("Accepting a connection failed: {}", e.toString());
                    }
                }
            }
        }, "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Listening on {}:{}", host, serverSocket.getLocalPort());
        return serverSocket.getLocalPort();
    }

    @Override
    public void tickServer() {
        super.tickServer();
        connections.removeIf(c -> !c.isOpen());
        connections.forEach(ServerGamePacketListenerImpl::syncInventory);
        if (m_129921_() % AUTOSAVE_TICKS == 0) {
            saveAll();
        }
    }

    /** Runs the server on this thread, 20 ticks a second, until halted; then stops it. */
    public void runServer() {
        setServerThread(Thread.currentThread());
        long next = System.nanoTime();
        while (isRunning()) {
            tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    halt();
                }
            } else {
                next = System.nanoTime();
            }
        }
        stopServer();
    }

    /** Stops the game (events, logout, save), then tells every client and closes the listener. */
    @Override
    public void stopServer() {
        super.stopServer();
        connections.forEach(c -> c.disconnect("Server closed"));
        connections.clear();
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
