package org.bukkit;

/** Stand-in for Bukkit's Sound: the sounds FenveVo plays. */
public enum Sound {
    ENTITY_PLAYER_ATTACK_STRONG, ENTITY_GENERIC_EXPLODE, ENTITY_PLAYER_LEVELUP, UI_TOAST_CHALLENGE_COMPLETE
}
