// Stand-in for net.minecraftforge.eventbus.EventBus, written from the mod's calls.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Listeners are called in registration order. Generic events are matched by their raw type.
 *
 * <p>addListener(Consumer) cannot see the event type of a lambda or method reference (erasure). When
 * the consumer's class names it (a class implementing Consumer&lt;X&gt;) that type is used. Otherwise
 * the listener is offered every event, and a ClassCastException thrown by the lambda's own argument
 * cast (the top stack frame is the lambda adapter or this bus, not the listener's body) means "not
 * this event type" and is skipped; any other exception propagates.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> call) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take one Event argument");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(params[0], event -> invoke(method, receiver, event)));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new Listener(declaredType(consumer), (Consumer<Event>) consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        listeners.add(new Listener(eventType, (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (listener.type() == null) {
                callUntyped(listener.call(), event);
            } else if (listener.type().isInstance(event)) {
                listener.call().accept(event);
            }
        }
        return event.isCanceled();
    }

    private void callUntyped(Consumer<Event> call, Event event) {
        try {
            call.accept(event);
        } catch (ClassCastException e) {
            if (!thrownByAdapterCast(e)) {
                throw e;
            }
        }
    }

    private static boolean thrownByAdapterCast(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        int i = 0;
        if (trace.length > 0 && trace[0].getClassName().contains("$$Lambda")) {
            i = 1;
        }
        return trace.length > i && trace[i].getClassName().equals(EventBus.class.getName())
            && trace[i].getMethodName().equals("callUntyped");
    }

    private static Class<?> declaredType(Object consumer) {
        for (Type type : consumer.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class) {
                Type arg = p.getActualTypeArguments()[0];
                if (arg instanceof Class<?> c) {
                    return c;
                }
                if (arg instanceof ParameterizedType pa) {
                    return (Class<?>) pa.getRawType();
                }
            }
        }
        return null;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
