package org.bukkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's World: blocks by coordinates, air where nothing was set, and the entities in it. */
public class World {
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    /** The console's fill: every block from one corner to the other, printed as one line. */
    void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) setType(x, y, z, type);
        Server.print("filled " + x1 + " " + y1 + " " + z1 + " to " + x2 + " " + y2 + " " + z2 + " with " + type);
    }

    public void add(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    public void remove(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    public Entity entity(UUID id) {
        return entities.get(id);
    }

    public Entity entity(int id) {
        return entities.values().stream().filter(e -> e.getEntityId() == id).findFirst().orElseThrow();
    }

    public List<Player> getPlayers() {
        return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** Mobs move by their velocities; players are moved by their clients, which the stand-in has none of. */
    void tick() {
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity instanceof LivingEntity mob && !(mob instanceof Player)) mob.move();
        }
    }

    /**
     * The constructor adds the entity to the world before setup runs; Bukkit runs the consumer
     * before the entity is added. Only classes with a public constructor taking a Location can be
     * spawned.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " can't be spawned", e);
        }
        setup.accept(entity);
        Server.print("spawned " + entity + " at " + location);
        return entity;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 0);
    }

    /**
     * The offsets and extra are ignored and never printed.
     */
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        Server.print(count + " " + particle + " particles at " + location + (data == null ? "" : " " + data));
    }

    /**
     * This only prints. Bukkit would break blocks when breakBlocks is true, and would set fire and
     * hurt entities.
     */
    public void createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        Server.print("explosion of power " + power + " at " + location
            + (setFire ? " with fire" : " without fire") + (breakBlocks ? ", breaking blocks" : ", breaking no blocks"));
    }
}
