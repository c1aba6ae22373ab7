/*
 * Registers only public handler methods, unlike Bukkit, and ignores the plugin argument.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's PluginManager: registers a listener's @EventHandler methods and fires events. */
public class PluginManager {

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) HandlerList.register(listener, method);
        }
    }

    public void callEvent(Event event) {
        HandlerList.call(event);
    }
}
