// Stand-in for the Bukkit API (stubs/): a player interacts; the stand-in server has no such action and never fires it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
