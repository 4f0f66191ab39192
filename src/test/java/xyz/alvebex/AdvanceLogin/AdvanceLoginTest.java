/*
 * Runs the built plugin on a StandInServer against an AuthService that refuses the licence, and
 * checks what follows. Each test opens a fresh StandInRun in its own temporary folder and closes
 * it at the end. await ticks the server until every given text appears in output printed since the
 * last mark, so mark is called before any step whose output must be new.
 */
package xyz.alvebex.AdvanceLogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, commands, tab completion and stop, with the licence refused. */
class AdvanceLoginTest {
    /**
     * The log line printed once the refusal is handled; tests await it to know the plugin has gone
     * disabled.
     */
    private static final String REFUSED = "[SEVERE] [AdvanceAuth] Plugin disabled - No valid license found!";
    private static final String DISABLED = "message: AdvanceAuth is disabled - No valid license!";

    @TempDir
    Path folder;

    @Test
    void startCopiesTheConfigMakesAKeyAndIsRefusedTheLicence() throws Exception {
        try (StandInRun run = new StandInRun(folder).start()) {
            Path data = folder.resolve("plugins/AdvanceAuth");
            // The leading newline makes this match only a line that starts with the text, not the
            // copy sent to a player as "[Admin] message: ...".
            String out = run.await(REFUSED, "\n[AdvanceAuth] Plugin disabled - Invalid license!", "Status: DISABLED",
                    "Premium Auto-Login: ON");
            String key = Files.readString(data.resolve("key.txt"));
            assertTrue(Files.readString(data.resolve("config.yml")).contains("api-url: " + run.serviceUrl));
            // The log shows only the first eight characters of the key, followed by three dots.
            assertTrue(out.contains("Server Key: " + key.substring(0, 8) + "..."));
            assertTrue(run.requests().contains("GET /api/pluginStatus?serverKey=" + key));

            run.mark();
            run.console("join Admin", "op Admin", "join Steve", "reload");
            // The reload reads the key back from key.txt rather than making a new one, and the
            // refusal goes to the op Admin but not to Steve.
            out = run.await("Loaded server key from key.txt", "[Admin] message: [AdvanceAuth] Plugin disabled - Invalid license!");
            assertFalse(out.contains("[Steve] message: [AdvanceAuth]"));
            assertEquals(key, Files.readString(data.resolve("key.txt")));
        }
    }

    @Test
    void licenceIsAskedAgainAfter6000Ticks() throws Exception {
        try (StandInRun run = new StandInRun(folder).start()) {
            run.console("join Admin", "op Admin");
            run.await(REFUSED);
            String asked = "GET /api/pluginStatus?serverKey=" + Files.readString(folder.resolve("plugins/AdvanceAuth/key.txt"));
            // Marked before ticking, so the next await needs a second refusal, not the one printed
            // at start.
            run.mark();
            run.tick(6000);
            run.await(REFUSED, "[Admin] message: [AdvanceAuth] Plugin disabled - Invalid license!");
            // Exactly two identical status requests: one at start and one after the 6000 ticks.
            assertEquals(2, run.requests().lines().filter(asked::equals).count());
        }
    }

    @Test
    void commandsAndHandlersEndAtTheLicence() throws Exception {
        try (StandInRun run = new StandInRun(folder).start()) {
            run.await(REFUSED);
            run.console("join Steve", "join Admin", "op Admin", "as Steve /login secret --session", "as Admin /auth reload",
                    "login secret", "as Steve /spawn");
            // Read without await, so these replies must already be printed when console returns.
            String out = run.since();
            assertTrue(out.contains("[Steve] " + DISABLED));
            assertTrue(out.contains("[Admin] " + DISABLED));
            // A line with no "as" is sent by the console, which the login command turns away.
            assertTrue(out.contains("\nOnly players can use this command.\n"));
            // no handler registered: the join message stands and a command is not held back before login
            assertTrue(out.contains("\nSteve joined the game\n"));
            assertTrue(out.contains("[Steve] message: Unknown command: spawn"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (StandInRun run = new StandInRun(folder).start()) {
            run.console("join Steve", "join Alice", "join Admin", "op Admin", "tab Steve /auth s", "tab Steve /auth ipinfo al",
                    "tab Steve /auth stats ", "tab Steve /login ", "tab Admin /login ", "tab Steve /verifyotp 123456 ");
            List<String> lines = run.since().lines().toList();
            assertTrue(lines.contains("[Steve] tab: setLoginLocation, setRegisterLocation, stats, sessioninfo"));
            assertTrue(lines.contains("[Steve] tab: Alice"));
            // Of Steve's five requests, only "/auth stats " and "/login " are not asserted above,
            // so these two are the empty answers.
            assertEquals(2, lines.stream().filter("[Steve] tab: "::equals).count());
            assertTrue(lines.contains("[Admin] tab: <password>, --session"));
            assertTrue(lines.contains("[Steve] tab: <new-password>"));
            // Asked directly as the console, completing an empty first argument gives an empty
            // list.
            assertEquals(List.of(), Bukkit.getServer().getPluginManager().getCommand("auth")
                    .tabComplete(Bukkit.getConsoleSender(), "auth", new String[] {""}));
        }
    }

    @Test
    void stopRemovesTheBossBarsAndLogsTheDisable() throws Exception {
        try (StandInRun run = new StandInRun(folder).start()) {
            run.console("join Steve", "reload");
            // A reload with Steve online prompts him to register, and no register world is set in
            // this config.
            run.await("[Steve] boss bar: Please register using /register <password>",
                    "No auth world configured for register, player remains in current world");
            run.console("stop");
            run.await("[Steve] boss bar removed: Please register", "[INFO] [AdvanceAuth] AdvanceAuth disabled");
        }
    }
}
