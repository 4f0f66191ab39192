// Stand-in for the Bukkit API (stubs/): a player, the members the plugin calls. standin.StandInPlayer is the
// stand-in server's.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends HumanEntity {
    String getName();

    UUID getUniqueId();

    InetSocketAddress getAddress();

    boolean isOnline();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    Location getLocation();

    boolean teleport(Location to);

    void kickPlayer(String message);
}
