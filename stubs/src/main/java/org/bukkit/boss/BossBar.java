// Stand-in for the Bukkit API (stubs/): a boss bar; each player on it is shown when it appears, changes or goes.
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        players.add(player);
        if (visible) {
            show(player, "boss bar");
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (visible) {
            players.forEach(player -> show(player, "boss bar"));
        }
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            players.forEach(player -> show(player, visible ? "boss bar" : "boss bar hidden"));
        }
    }

    public void removeAll() {
        players.forEach(player -> show(player, "boss bar removed"));
        players.clear();
    }

    private void show(Player player, String kind) {
        player.show(kind, title + " (" + color + ", " + style + ")");
    }
}
