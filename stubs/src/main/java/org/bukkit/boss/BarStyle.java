package org.bukkit.boss;

/** Stand-in for Bukkit's BarStyle: the style FenveVo gives its boss bar. */
public enum BarStyle { SOLID }
