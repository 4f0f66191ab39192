// The stand-in server's world (stubs/), a Bukkit World; no terrain, only its name and spawn.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class StandInWorld implements World {
    private final String name;
    private final UUID uid = UUID.randomUUID();

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0, 0, 0);
    }
}
