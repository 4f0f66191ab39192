/*
 * Checks how the plugin treats players who are already online when it enables. Each test joins
 * players through the console, then issues reload so the plugin starts again with them present. It
 * then awaits the prompts, titles, boss bars and effects those players get. The cases differ in
 * what the AuthService knows about a name: an unknown name, a premium name, or a name registered
 * beforehand. Two further cases cover a service that is stopped and a profile lookup that never
 * answers.
 */
package xyz.alvebex.AdvanceLogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Players online when the plugin enables: the account check, premium auto-login and the auth effects. */
class PlayersOnlineTest {
    @TempDir
    Path folder;

    @Test
    void unknownOfflinePlayerMustRegisterInTheRegisterWorld() throws Exception {
        String world = "auth-world:\n  register-world: authworld\n  register-x: 10\n  register-y: 70\n  register-z: -5\n";
        try (StandInRun run = new StandInRun(folder).configure(world).start()) {
            run.console("join Steve", "reload");
            run.await("[Steve] message: You need to register with /register <password> to continue playing.",
                    "[Steve] boss bar: Please register using /register <password>",
                    "[Steve] title: Registration Required / Use /register <password>",
                    "[Steve] effect added: BLINDNESS",
                    "Successfully loaded world: authworld",
                    "[Steve] teleport: authworld 10.0, 70.0, -5.0",
                    "[Steve] message: Please register with /register <password> to continue.");
            // After the mark, a further BLINDNESS line shows the effect is applied again while
            // Steve stays unregistered.
            run.mark();
            run.await("[Steve] effect added: BLINDNESS");
        }
    }

    @Test
    void premiumPlayerIsRegisteredThenLoggedInAtOnce() throws Exception {
        String loggedIn = "[Notch] message: Premium account detected – you have been automatically logged in!";
        // Notch is given to the AuthService as a premium name. The server does not know the
        // on-login command, so its "Unknown command" line shows the command ran with %player%
        // replaced.
        try (StandInRun run = new StandInRun(folder, "Notch").configure("on-login:\n- say welcome %player%\n").start()) {
            run.console("join Notch premium", "reload");
            run.await("[Notch] message: Premium account automatically registered! Logging you in...", loggedIn,
                    "[Notch] title: Welcome Notch / You have been automatically logged in",
                    "[Notch] effect removed: BLINDNESS",
                    "\nUnknown command: say welcome Notch\n");
            run.mark();
            run.console("reload");
            String out = run.await(loggedIn, "\nUnknown command: say welcome Notch\n");
            // The second reload logs Notch in again without registering him a second time.
            assertFalse(out.contains("automatically registered"));
            // Counts by splitting: one request gives two pieces, so 2 - 1 = 1. The -1 limit keeps
            // a trailing empty piece, so a match at the very end still counts.
            assertEquals(1, run.requests().split("POST /api/registerPremium", -1).length - 1);
        }
    }

    @Test
    void premiumLookupLeavesTheMainThreadFree() throws Exception {
        // a profile service that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); StandInRun run = new StandInRun(folder)) {
            // Written by hand instead of through configure, which would point profile-url at the
            // AuthService.
            Files.writeString(Files.createDirectories(folder.resolve("plugins/AdvanceAuth")).resolve("config.yml"), "api-url: "
                    + run.serviceUrl + "\npremium:\n  profile-url: http://localhost:" + silent.getLocalPort() + "/\n");
            run.start().console("join Notch premium");
            // assertTimeout runs reload on this thread, which is the server's main thread, and
            // fails if the reload takes over five seconds; so the lookup must not hold that
            // thread.
            assertTimeout(Duration.ofSeconds(5), () -> run.console("reload"));
        }
    }

    @Test
    void knownNameInOfflineModeMustLogIn() throws Exception {
        try (StandInRun run = new StandInRun(folder)) {
            // Registers Steve with the AuthService before the server starts, so his name is
            // already known when he joins without premium.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(run.serviceUrl + "/api/registerPremium"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"username\": \"Steve\"}")).build(),
                    HttpResponse.BodyHandlers.discarding());
            run.start().console("join Steve", "reload");
            run.await("[Steve] message: Welcome back, Steve! Please log in with /login <password>.",
                    "[Steve] boss bar: Please login using /login <password>",
                    "[Steve] title: Login Required / Use /login <password>",
                    "[Steve] effect added: BLINDNESS");
        }
    }

    @Test
    void serviceDownLeavesBothCommandsOpen() throws Exception {
        try (StandInRun run = new StandInRun(folder)) {
            // Stopped before start, so the plugin cannot reach the service.
            run.service.stop();
            run.start().console("join Steve", "reload");
            run.await("[Steve] message: Please use /login <password> or /register <password>");
        }
    }
}
