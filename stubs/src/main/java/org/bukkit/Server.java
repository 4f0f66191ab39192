// Stand-in for the Bukkit API (stubs/): the server that plugins run on, with its players, worlds, scheduler and
// plugins; the members that Bukkit and the plugin call. standin.StandInServer is the stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    int broadcastMessage(String message);

    int broadcast(String message, String permission);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);
}
