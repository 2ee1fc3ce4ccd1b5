// Stand-in for net.minecraftforge.eventbus.api.IEventBus, written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object: its non-static @SubscribeEvent methods; a Class: its static ones. */
    void register(Object target);

    /** The event type is found from the consumer when posting (see EventBus). */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer);

    /** Delivers the event to every listener of its type or a supertype; true if it ends canceled. */
    boolean post(Event event);
}
