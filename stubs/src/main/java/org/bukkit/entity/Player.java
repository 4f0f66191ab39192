// Stand-in for the Bukkit API (stubs/): a player on the stand-in server, connected from 127.0.0.1. What the player
// is shown is printed one line each, "[NAME] kind: text". An op holds every permission.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private volatile Location location;

    public Player(Server server, String name, UUID uniqueId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    /** Prints what this player is shown. */
    public void show(String kind, String text) {
        server.print("[" + name + "] " + kind + ": " + text);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return new InetSocketAddress("127.0.0.1", 0);
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        show("message", message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + " / " + subtitle);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        show("effect added", effect.getType() + ", " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        show("effect removed", type.name());
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        show("teleport", to.toString());
        return true;
    }

    public void kickPlayer(String message) {
        show("kick", message);
        server.quit(this);
    }
}
