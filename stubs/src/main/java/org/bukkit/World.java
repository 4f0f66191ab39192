// Stand-in for the Bukkit API (stubs/): a world of the stand-in server; no terrain, only its name and spawn.
package org.bukkit;

import java.util.UUID;

public class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0, 0, 0);
    }
}
