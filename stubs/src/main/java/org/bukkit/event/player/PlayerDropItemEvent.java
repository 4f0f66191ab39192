// Stand-in for the Bukkit API (stubs/): a player drops an item; the stand-in server has no such action and never fires it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends PlayerEvent {
    public PlayerDropItemEvent(Player player) {
        super(player);
    }
}
