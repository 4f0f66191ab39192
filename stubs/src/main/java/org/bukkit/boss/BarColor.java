// Stand-in for the Bukkit API (stubs/): the colours a boss bar can have.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
