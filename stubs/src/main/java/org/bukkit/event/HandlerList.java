package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for Bukkit's HandlerList: the registered handler methods, each with its listener. */
public class HandlerList {
    private static final List<Map.Entry<Listener, Method>> HANDLERS = new ArrayList<>();

    public static void register(Listener listener, Method method) {
        HANDLERS.add(Map.entry(listener, method));
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.getKey() == listener);
    }

    /** Hands the event to every handler whose parameter takes it. */
    public static void call(Event event) {
        for (Map.Entry<Listener, Method> handler : List.copyOf(HANDLERS)) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler throws here, where Bukkit logs the error and goes on.
                throw new IllegalStateException("a handler of " + event.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
