// Stand-in for the Bukkit API (stubs/): a plugin, as the server's scheduler and plugin manager know it.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    boolean isEnabled();

    Logger getLogger();
}
