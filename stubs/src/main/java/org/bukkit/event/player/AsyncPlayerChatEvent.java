// Stand-in for the Bukkit API (stubs/): a player chats; the stand-in server has no such action and never fires it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    public AsyncPlayerChatEvent(Player player) {
        super(player);
    }
}
