package org.bukkit;

/** Stand-in for Bukkit's Particle: the particles FenveVo spawns. */
public enum Particle {
    DUST, END_ROD, EXPLOSION, CLOUD;

    /** The colour and size of a DUST particle. */
    public record DustOptions(Color color, float size) {}
}
