// Stand-in for the Bukkit API (stubs/): a player clicks in an inventory; the stand-in server has no inventories
// and never fires it.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class InventoryClickEvent extends PlayerEvent {
    public InventoryClickEvent(Player player) {
        super(player);
    }

    public HumanEntity getWhoClicked() {
        return getPlayer();
    }
}
