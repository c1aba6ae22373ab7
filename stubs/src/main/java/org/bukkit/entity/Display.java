package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's Display: an entity that only shows something, and how it turns to the viewer. */
public class Display extends Entity {
    public enum Billboard { CENTER }

    public Display(Location location) {
        super(location);
    }
}
