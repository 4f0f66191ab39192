// Stand-in for the Bukkit API (stubs/): a world, the members the plugin calls. standin.StandInWorld is the
// stand-in server's.
package org.bukkit;

import java.util.UUID;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();
}
