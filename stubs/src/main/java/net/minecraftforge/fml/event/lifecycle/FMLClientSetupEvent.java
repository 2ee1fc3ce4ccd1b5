// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent, written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus while the client starts; enqueued work runs at once, on the posting thread. */
public class FMLClientSetupEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
