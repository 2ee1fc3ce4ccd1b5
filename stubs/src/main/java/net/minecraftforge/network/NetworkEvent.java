// Stand-in for net.minecraftforge.network.NetworkEvent, written from the mod's calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    /** What a message handler knows about the message it handles. */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;
        private boolean packetHandled;

        /** sender: the player who sent it to the server, null on the client. */
        public Context(ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** Runs work on the receiving side's main thread (now, if already on it). */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            mainThread.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                    throw t;
                }
            });
            return done;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
