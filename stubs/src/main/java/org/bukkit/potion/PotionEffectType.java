// Stand-in for the Bukkit API (stubs/): the potion effects the plugin names.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS
}
