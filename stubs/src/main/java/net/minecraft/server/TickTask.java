// Stand-in for net.minecraft.server.TickTask, written from the mod's calls.
package net.minecraft.server;

/** Work for the server thread, due at a server tick. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
