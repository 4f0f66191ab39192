// The stand-in server (stubs/): the host's part of a Bukkit server and no more, so that the plugin can be run here.
// Started with `java -jar stand-in-server.jar` in a server folder, it loads plugins/*.jar, has one world, "world",
// ticks every 50 ms and reads console lines from standard input (README.md lists them).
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class StandInServer extends Server {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    public StandInServer(File folder, PrintStream out) {
        super(new File(folder, "plugins"), out);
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

    private Player player(String name) {
        Player player = getPlayer(name);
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

    private void type(Player player, String typed) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, typed);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, typed.substring(1));
        }
    }

    private void tab(Player player, String typed) {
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
