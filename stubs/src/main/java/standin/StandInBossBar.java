// The stand-in server's boss bar (stubs/), a Bukkit BossBar; each player on it is shown when it appears, changes or
// goes.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private final BarStyle style;
    private String title;
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override
    public void addPlayer(Player player) {
        // The same player can be added twice here, kept twice in the list and shown each change
        // twice, while Bukkit's bar holds each player once.
        players.add(player);
        if (visible) {
            show(player, "boss bar");
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        if (visible) {
            players.forEach(player -> show(player, "boss bar"));
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            players.forEach(player -> show(player, visible ? "boss bar" : "boss bar hidden"));
        }
    }

    @Override
    public void removeAll() {
        players.forEach(player -> show(player, "boss bar removed"));
        players.clear();
    }

    private void show(Player player, String kind) {
        ((StandInPlayer) player).show(kind, title + " (" + color + ", " + style + ")");
    }
}
