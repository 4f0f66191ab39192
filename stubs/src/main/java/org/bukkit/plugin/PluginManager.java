// Stand-in for the Bukkit API (stubs/): registers plugins' event handlers and finds their commands.
// standin.StandInPluginManager is the stand-in server's.
package org.bukkit.plugin;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** The stand-in's own: the command that an enabled plugin declares under this name, or null. */
    PluginCommand getCommand(String name);
}
