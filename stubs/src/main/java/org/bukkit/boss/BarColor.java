package org.bukkit.boss;

/** Stand-in for Bukkit's BarColor: the colour FenveVo gives its boss bar. */
public enum BarColor { RED }
