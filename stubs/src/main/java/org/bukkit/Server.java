// Stand-in for the Bukkit API (stubs/): the server that plugins run on, with its players, worlds, scheduler and
// plugins. It prints what the console is shown, colour codes stripped; standin.StandInServer is its console.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Pattern COLOR_CODE = Pattern.compile("\u00a7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final PrintStream out;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File pluginFolder, PrintStream out) {
        this.out = out;
        worlds.add(new World("world"));
        pluginManager = new PluginManager(this, pluginFolder);
        Bukkit.setServer(this);
    }

    public void print(String line) {
        out.println(COLOR_CODE.matcher(line).replaceAll(""));
    }

    /** One server tick: runs the tasks that are due. Called on the main thread. */
    public void tick() {
        scheduler.tick();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public Player join(String name, UUID id) {
        Player player = new Player(this, name, id, worlds.get(0).getSpawnLocation());
        players.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    public void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player);
        if (event.getQuitMessage() != null) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public synchronized World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world == null) {
            world = new World(creator.name());
            worlds.add(world);
        }
        return world;
    }

    public int broadcastMessage(String message) {
        return broadcast(message, null);
    }

    /** Sends the message to the players holding the permission (all, when it is null) and to the console. */
    public int broadcast(String message, String permission) {
        int reached = 0;
        for (Player player : players) {
            if (permission == null || player.hasPermission(permission)) {
                player.sendMessage(message);
                reached++;
            }
        }
        console.sendMessage(message);
        return reached + 1;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
