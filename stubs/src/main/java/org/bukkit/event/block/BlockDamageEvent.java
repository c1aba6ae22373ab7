package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's BlockDamageEvent: a player starts to break a block. */
public class BlockDamageEvent extends Event {
    private final Player player;
    private final Block block;

    public BlockDamageEvent(Player player, Block block) {
        this.player = player; this.block = block;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
}
