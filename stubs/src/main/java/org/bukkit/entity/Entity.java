// Stand-in for the Bukkit API (stubs/): what a damage event happens to; the plugin only asks whether it is a Player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
}
