// Stand-in for the Bukkit API (stubs/): the order in which handlers of one event are called, first to last.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGHEST
}
