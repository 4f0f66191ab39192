// The stand-in server's plugin manager (stubs/), a Bukkit PluginManager: loads each plugins/*.jar by its plugin.yml
// in a class loader of its own, enables and disables the plugins, finds their commands and calls their event handlers.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInPluginManager implements PluginManager {
    private record Loaded(JavaPlugin plugin, String fullName) {
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final StandInServer server;
    private final File folder;
    private final List<Loaded> plugins = new ArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public StandInPluginManager(StandInServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public void loadPlugins() {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Plugins load and enable in file-name order; depend, softdepend and loadbefore in
        // plugin.yml are not read, unlike Bukkit, which orders plugins by them.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                plugins.add(load(jar));
            } catch (Exception e) {
                server.print("[SEVERE] Could not load " + jar + ": " + e);
            }
        }
    }

    private Loaded load(File jar) throws Exception {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(file.getInputStream(entry));
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.initialize(server, jar, description);
        return new Loaded(plugin, description.get("name") + " v" + description.get("version"));
    }

    public void enablePlugins() {
        for (Loaded loaded : plugins) {
            loaded.plugin().getLogger().info("Enabling " + loaded.fullName());
            try {
                loaded.plugin().setEnabled(true);
            } catch (RuntimeException e) {
                loaded.plugin().getLogger().log(Level.SEVERE, "Error enabling " + loaded.fullName(), e);
                disable(loaded);
            }
        }
    }

    /** Disables every plugin and forgets them, as a server does before it stops or loads them anew. */
    public void clearPlugins() {
        plugins.forEach(this::disable);
        plugins.clear();
    }

    private void disable(Loaded loaded) {
        JavaPlugin plugin = loaded.plugin();
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + loaded.fullName());
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error disabling " + loaded.fullName(), e);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    @Override
    public PluginCommand getCommand(String name) {
        for (Loaded loaded : plugins) {
            PluginCommand command = loaded.plugin().isEnabled() ? loaded.plugin().getCommand(name) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, so a private or protected @EventHandler is never
        // registered, while Bukkit also registers the listener class's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                // The annotation's ignoreCancelled is not read, so every handler runs even for an
                // event already cancelled, whereas Bukkit skips handlers marked ignoreCancelled in
                // that case.
                registrations.add(new Registration(plugin, listener, method, handler.priority()));
            }
        }
    }

    /** Calls every handler that takes this event, by priority. */
    public void callEvent(Object event) {
        registrations.stream()
                .filter(registration -> registration.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Registration::priority))
                .forEach(registration -> {
                    try {
                        registration.method().invoke(registration.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        registration.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(),
                                e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                });
    }
}
