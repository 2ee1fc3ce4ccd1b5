// Stand-in for net.minecraftforge.eventbus.api.Event, written from the mod's calls.
package net.minecraftforge.eventbus.api;

/** Base of every event posted on an IEventBus. Cancelable events override isCancelable(). */
public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Event " + getClass().getName() + " is not cancelable");
        }
        canceled = cancel;
    }
}
