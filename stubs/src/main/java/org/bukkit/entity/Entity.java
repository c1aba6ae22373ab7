package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.util.Vector;

/** Stand-in for Bukkit's Entity: an id, a UUID, a location in its world and a velocity in blocks a tick. */
public class Entity {
    private static int lastId;

    private final int id = ++lastId;
    private final UUID uuid = UUID.randomUUID();
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    private boolean removed;

    public Entity(Location location) {
        this.location = location.clone();
        location.getWorld().add(this);
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public boolean isDead() { return removed; }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
        Server.print("velocity of " + this + ": " + velocity);
    }

    /** The stand-in saves no world, so whether an entity would be saved changes nothing. */
    public void setPersistent(boolean persistent) {
    }

    public void remove() {
        removed = true;
        location.getWorld().remove(this);
        Server.print(this + " removed at " + location);
    }
}
