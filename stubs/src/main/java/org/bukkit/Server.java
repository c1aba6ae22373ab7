package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper server: one world, a plug-in loaded from its jar, and a console read line by
 * line. Every effect is printed as one line, with the colour codes left out.
 */
public class Server {
    private static PrintStream out = System.out;

    private final World world = new World();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = Server::print;
    private JavaPlugin plugin;

    public Server(PrintStream out) {
        Server.out = out;
    }

    public static void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Usage: java -jar server.jar PLUGIN.jar, then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.load(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
        server.stop();
    }

    public void load(Path jar) throws Exception {
        plugin = JavaPlugin.load(this, jar);
    }

    public void stop() {
        plugin.onDisable();
        print("Disabled " + plugin.getClass().getSimpleName());
    }

    /** Runs one console line; see the README for the lines it takes. */
    public void console(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "" -> { }
            case "join" -> {
                Player player = new Player(a[1], location(a, 2));
                print(player + " #" + player.getEntityId() + " joined at " + player.getLocation());
            }
            case "fill" -> world.fill(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]), Material.valueOf(a[7]));
            case "summon" -> {
                LivingEntity mob = new LivingEntity(EntityType.valueOf(a[1]), location(a, 2));
                print("summoned " + mob + " at " + mob.getLocation());
            }
            case "dig" -> {
                Block block = world.getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                call(new BlockDamageEvent(player(a[1]), block),
                    a[1] + " damages " + block.getType() + " at " + block.getLocation());
            }
            case "hit" -> {
                Entity victim = world.entity(Integer.parseInt(a[2]));
                call(new EntityDamageByEntityEvent(player(a[1]), victim), victim + " takes damage from " + a[1]);
            }
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) tick();
            }
            default -> {
                Command command = a[0].startsWith("/") ? plugin.getCommand(a[0].substring(1)) : null;
                if (command == null) print("Unknown command: " + a[0]);
                else command.execute(console, a[0].substring(1), Arrays.copyOfRange(a, 1, a.length));
            }
        }
    }

    /** X Y Z from a[from] on, then the yaw and pitch where the line gives them. */
    private Location location(String[] a, int from) {
        return new Location(world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
            Double.parseDouble(a[from + 2]), a.length > from + 4 ? Float.parseFloat(a[from + 3]) : 0f,
            a.length > from + 4 ? Float.parseFloat(a[from + 4]) : 0f);
    }

    private Player player(String name) {
        return world.getPlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Fires the event; when no handler cancelled it, the game's plain outcome is printed. */
    private void call(Event event, String outcome) {
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print(outcome);
    }

    /** One server tick, held to 20 a second of real time: the tasks that are due run, then mobs move. */
    private void tick() {
        long end = System.currentTimeMillis() + 50;
        scheduler.tick();
        world.tick();
        try {
            Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Entity getEntity(UUID id) {
        return world.entity(id);
    }

    public Player getPlayer(UUID id) {
        return world.entity(id) instanceof Player p ? p : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return world.getPlayers();
    }

    /**
     * The title, colour and style are ignored, so the bar has no title until setTitle is called;
     * Bukkit's createBossBar gives the bar the title passed in.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar();
    }

    /**
     * This only prints one line. Paper's broadcast also delivers the message to the online players
     * allowed to receive broadcasts, so no player's sendMessage is called here.
     */
    public void broadcast(Component message) {
        print("broadcast: " + plain(message));
    }
}
