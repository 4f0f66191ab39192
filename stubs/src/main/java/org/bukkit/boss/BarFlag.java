// Stand-in for the Bukkit API (stubs/): boss bar flags; the plugin sets none.
package org.bukkit.boss;

public enum BarFlag {
}
