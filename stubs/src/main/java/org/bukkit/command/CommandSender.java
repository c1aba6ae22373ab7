package org.bukkit.command;

/** Stand-in for Bukkit's CommandSender: the console or a player, who can be sent a message. */
public interface CommandSender {
    void sendMessage(String message);
}
