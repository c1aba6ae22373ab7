package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;

/** Stand-in for Bukkit's Block: a position in a world, equal to any other Block at the same position. */
public record Block(World getWorld, int getX, int getY, int getZ) {

    public Material getType() {
        return getWorld.getType(getX, getY, getZ);
    }

    public void setType(Material type) {
        Server.print("block " + getX + " " + getY + " " + getZ + ": " + getType() + " -> " + type);
        getWorld.setType(getX, getY, getZ, type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return getWorld.getBlockAt(getX + dx, getY + dy, getZ + dz);
    }

    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ, 0f, 0f);
    }
}
