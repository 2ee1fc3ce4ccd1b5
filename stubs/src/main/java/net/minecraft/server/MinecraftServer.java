// Stand-in for net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * The server: the overworld, the players, the command tree and the main-thread work queue.
 * {@link #tickServer()} runs one tick; whoever owns the server calls it 20 times a second.
 */
public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final ResourceManager resourceManager;
    private final Queue<Runnable> pendingWork = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data"));
        levels.put(Level.OVERWORLD, overworld);
        this.playerList = new PlayerList(this, worldDir.resolve("playerdata"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        this.resourceManager = ResourceManager.fromClassPath(loader != null ? loader : getClass().getClassLoader());
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public Path getWorldDir() {
        return worldDir;
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /** The console: permission 4, feedback printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(message -> System.out.println(message.getString()), 4, overworld, this,
            null, "Server");
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    /** Runs now when called on the server thread, else queues it for the server thread. */
    @Override
    public void execute(Runnable runnable) {
        if (isSameThread()) {
            runnable.run();
        } else {
            pendingWork.add(runnable);
        }
    }

    /** Runs, on the server thread, the work other threads handed over, in order. */
    public void processPendingWork() {
        for (Runnable work; (work = pendingWork.poll()) != null; ) {
            try {
                work.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Asks the server's owner to stop it after the current tick. */
    public void halt() {
        running = false;
    }

    /** One tick: handed-over work, ServerTickEvent START and END, then tick count + 1. */
    public void tickServer() {
        processPendingWork();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        tickCount++;
    }

    /** Registers the commands, then fires ServerStartingEvent: players may join after this. */
    public void startServer() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** Fires ServerStoppingEvent, logs every player out and saves the world. */
    public void stopServer() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            playerList.logout(player);
        }
        saveAll();
    }

    /** Saves every online player and every dirty SavedData of every level. */
    public void saveAll() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.m_8895_().save();
        }
    }
}
