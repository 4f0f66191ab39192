// Stand-in for the Bukkit API (stubs/): a player takes damage; the stand-in server has no damage and never fires it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class EntityDamageEvent extends PlayerEvent {
    public EntityDamageEvent(Player player) {
        super(player);
    }

    public Entity getEntity() {
        return getPlayer();
    }
}
