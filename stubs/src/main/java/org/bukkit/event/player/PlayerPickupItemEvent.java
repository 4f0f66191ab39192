// Stand-in for the Bukkit API (stubs/): a player picks up an item; the stand-in server has no such action and never fires it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerPickupItemEvent extends PlayerEvent {
    public PlayerPickupItemEvent(Player player) {
        super(player);
    }
}
