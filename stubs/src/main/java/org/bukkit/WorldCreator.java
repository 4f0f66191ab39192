// Stand-in for the Bukkit API (stubs/): what Bukkit.createWorld makes or loads, by name.
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
