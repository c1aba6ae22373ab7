package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's BossBar: its viewers, and each change to its title, progress or viewers printed. */
public class BossBar {
    private final List<Player> viewers = new ArrayList<>();

    public void setTitle(String title) {
        Server.print("boss bar title: " + title);
    }

    /**
     * No 0 to 1 check here. Bukkit throws outside that range.
     */
    public void setProgress(double progress) {
        Server.print(String.format(Locale.ROOT, "boss bar progress: %.2f", progress));
    }

    public void addPlayer(Player player) {
        viewers.add(player);
        Server.print("boss bar shown to " + player);
    }

    public void removeAll() {
        if (!viewers.isEmpty()) Server.print("boss bar hidden from " + viewers);
        viewers.clear();
    }
}
