package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's LivingEntity: a mob of a type, moved each tick by its velocity under gravity. */
public class LivingEntity extends Entity {
    private final EntityType type;
    private boolean onGround;

    public LivingEntity(EntityType type, Location location) {
        super(location);
        this.type = type;
    }

    public EntityType getType() { return type; }
    public boolean isOnGround() { return onGround; }

    /**
     * One tick of movement, in steps of at most a quarter block so that no wall is passed through:
     * gravity pulls 0.08 a tick, and a solid block in the way stops the velocity along that axis;
     * stopped while falling, the mob stands on the block below.
     */
    public void move() {
        // No drag or friction here, unlike Minecraft, so sideways speed lasts until a block stops
        // it.
        velocity.setY(velocity.getY() - 0.08);
        onGround = false;
        int steps = (int) Math.ceil(velocity.length() / 0.25);
        for (int i = 0; i < steps; i++) {
            if (!step(velocity.getX() / steps, 0, 0)) velocity.setX(0);
            if (!step(0, 0, velocity.getZ() / steps)) velocity.setZ(0);
            if (!step(0, velocity.getY() / steps, 0)) {
                if (velocity.getY() < 0) {
                    onGround = true;
                    location.add(0, Math.floor(location.getY()) - location.getY(), 0);
                }
                velocity.setY(0);
            }
        }
    }

    private boolean step(double dx, double dy, double dz) {
        Location next = location.clone().add(dx, dy, dz);
        if (next.getBlock().getType().isSolid()) return false;
        location = next;
        return true;
    }

    @Override
    public String toString() {
        return type + " #" + getEntityId();
    }
}
