// Stand-in for the Bukkit API (stubs/): who clicks in an inventory; the plugin only asks whether it is a Player.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
