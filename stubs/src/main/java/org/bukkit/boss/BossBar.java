// Stand-in for the Bukkit API (stubs/): a boss bar, the members the plugin calls. standin.StandInBossBar is the
// stand-in server's.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void addPlayer(Player player);

    void setTitle(String title);

    void setVisible(boolean visible);

    void removeAll();
}
