// Stand-in for the Bukkit API (stubs/): the base of a plugin. The PluginManager makes it from its jar's plugin.yml;
// its data folder is plugins/<name>/, its settings that folder's config.yml over the jar's, and its log goes to the
// server's console as "[LEVEL] [name] message".
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, TabCompleter {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File file;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the PluginManager once, with the plugin's jar and its parsed plugin.yml. */
    @SuppressWarnings("unchecked")
    public final void initialize(Server server, File file, Map<String, Object> description) {
        String name = (String) description.get("name");
        this.server = server;
        this.file = file;
        dataFolder = new File(file.getParentFile(), name);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, settings) -> commands.put(command.toLowerCase(Locale.ROOT),
                new PluginCommand(command, settings == null ? null : (String) settings.get("usage"), this)));
        logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.getConsoleSender().sendMessage("[" + record.getLevel() + "] [" + name + "] "
                        + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("config.yml");
            FileConfiguration defaults = entry == null ? null : FileConfiguration.load(jar.getInputStream(entry), null);
            File configFile = new File(dataFolder, "config.yml");
            try (InputStream in = configFile.exists() ? new FileInputStream(configFile) : null) {
                config = FileConfiguration.load(in, defaults);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load the config of " + file, e);
        }
    }

    public void saveDefaultConfig() {
        File configFile = new File(dataFolder, "config.yml");
        if (configFile.exists()) {
            return;
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("config.yml");
            // A jar without config.yml saves nothing and reports nothing here, while Bukkit's
            // saveDefaultConfig goes through saveResource, which throws IllegalArgumentException
            // when the embedded resource cannot be found.
            if (entry != null) {
                dataFolder.mkdirs();
                Files.copy(jar.getInputStream(entry), configFile.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + dataFolder, e);
        }
    }
}
