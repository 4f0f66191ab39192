// The stand-in server's player (stubs/), a Bukkit Player, connected from 127.0.0.1. What the player
// is shown is printed one line each, "[NAME] kind: text". An op holds every permission.
package standin;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private volatile Location location;

    public StandInPlayer(StandInServer server, String name, UUID uniqueId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    /** Prints what this player is shown. */
    public void show(String kind, String text) {
        server.print("[" + name + "] " + kind + ": " + text);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getAddress() {
        return new InetSocketAddress("127.0.0.1", 0);
    }

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only ops get any permission here; on Bukkit a non-op also holds permissions whose
        // default is true.
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        show("message", message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + " / " + subtitle);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        show("effect added", effect.getType() + ", " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        show("effect removed", type.name());
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired, unlike Bukkit, so listeners can neither see nor cancel
        // the move.
        location = to.clone();
        show("teleport", to.toString());
        return true;
    }

    @Override
    public void kickPlayer(String message) {
        show("kick", message);
        server.quit(this);
    }
}
