package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: a name, and what the server sends to the player's screen, printed. */
public class Player extends LivingEntity implements CommandSender {
    private final String name;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public void sendMessage(String message) {
        Server.print("message to " + name + ": " + message);
    }

    public void sendActionBar(Component message) {
        Server.print("action bar of " + name + ": " + Server.plain(message));
    }

    public void showTitle(Title title) {
        sendTitle(Server.plain(title.title()), Server.plain(title.subtitle()), 0, 0, 0);
    }

    /**
     * The fade times are ignored; a real client shows the title for those ticks.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Server.print("title for " + name + ": " + title + " / " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Server.print(String.format(Locale.ROOT, "sound %s for %s, volume %.2f, pitch %.2f", sound, name, volume, pitch));
    }

    @Override
    public String toString() {
        return name;
    }
}
