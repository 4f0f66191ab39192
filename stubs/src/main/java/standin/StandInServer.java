// The stand-in server (stubs/): the host's part of a Bukkit server and no more, so that the plugin can be run here.
// Started with `java -jar stand-in-server.jar` in a server folder, it loads plugins/*.jar, has one world, "world",
// ticks every 50 ms and reads console lines from standard input (README.md lists them). It prints what the console is
// shown, colour codes stripped.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final Pattern COLOR_CODE = Pattern.compile("\u00a7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final PrintStream out;
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // The console holds every permission here, even those a Bukkit server denies to
            // operators, such as permissions that default to false or to not-op.
            return true;
        }
    };

    public StandInServer(File folder, PrintStream out) {
        this.out = out;
        worlds.add(new StandInWorld("world"));
        pluginManager = new StandInPluginManager(this, new File(folder, "plugins"));
        Bukkit.setServer(this);
    }

    public void print(String line) {
        out.println(COLOR_CODE.matcher(line).replaceAll(""));
    }

    /** One server tick: runs the tasks that are due. Called on the main thread. */
    public void tick() {
        scheduler.tick();
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        // Only a whole name matches here, ignoring case; Bukkit's getPlayer(String) also finds an
        // online player whose name starts with the given text.
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    public StandInPlayer join(String name, UUID id) {
        StandInPlayer player = new StandInPlayer(this, name, id, worlds.get(0).getSpawnLocation());
        players.add(player);
        // Only PlayerJoinEvent is fired; the pre-login and login events a Bukkit server fires
        // first, where a plugin can refuse the connection, never happen here.
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            broadcastMessage(event.getJoinMessage());
        }
        return player;
    }

    public void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player);
        if (event.getQuitMessage() != null) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    @Override
    public synchronized World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world == null) {
            world = new StandInWorld(creator.name());
            worlds.add(world);
        }
        return world;
    }

    @Override
    public int broadcastMessage(String message) {
        return broadcast(message, null);
    }

    /** Sends the message to the players holding the permission (all, when it is null) and to the console. */
    @Override
    public int broadcast(String message, String permission) {
        int reached = 0;
        for (StandInPlayer player : players) {
            if (permission == null || player.hasPermission(permission)) {
                player.sendMessage(message);
                reached++;
            }
        }
        console.sendMessage(message);
        return reached + 1;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored.
        return new StandInBossBar(title, color, style);
    }

    public void start() {
        getPluginManager().loadPlugins();
        getPluginManager().enablePlugins();
    }

    public void stop() {
        getPluginManager().clearPlugins();
    }

    /** Runs one console line; answers false once the server has stopped. */
    public boolean console(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                // A premium join gets a new random UUID each time, matching neither an earlier
                // join nor the id AuthService answers for that name, while an online-mode server
                // gives the account's UUID from the profile service.
                case "join" -> join(words[1], words.length > 2 && words[2].equals("premium") ? UUID.randomUUID()
                        : UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)));
                case "op" -> {
                    setOp(words[1]);
                    print("Made " + words[1] + " a server operator");
                }
                case "quit" -> quit(player(words[1]));
                case "as" -> type(player(words[1]), typed(line));
                case "tab" -> tab(player(words[1]), typed(line));
                case "reload" -> {
                    stop();
                    start();
                }
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> {
                    ServerCommandEvent event = new ServerCommandEvent(line);
                    getPluginManager().callEvent(event);
                    if (!event.isCancelled()) {
                        dispatchCommand(getConsoleSender(), line);
                    }
                }
            }
        } catch (RuntimeException e) {
            print("Could not run '" + line + "': " + e);
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private static String typed(String line) {
        int slash = line.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("a command starts with /");
        }
        return line.substring(slash);
    }

    private void type(StandInPlayer player, String typed) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, typed);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, typed.substring(1));
        }
    }

    private void tab(StandInPlayer player, String typed) {
        String[] words = typed.substring(1).split(" ", -1);
        PluginCommand command = getPluginManager().getCommand(words[0]);
        List<String> completions = command == null ? null
                : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        player.show("tab", completions == null ? "" : String.join(", ", completions));
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("."),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        server.start();
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!server.console(line)) {
                    System.exit(0);
                }
            }
            server.tick();
            nextTick += TICK_NANOS;
            TimeUnit.NANOSECONDS.sleep(Math.max(0, nextTick - System.nanoTime()));
        }
    }
}
