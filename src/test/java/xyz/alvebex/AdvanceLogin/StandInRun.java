package xyz.alvebex.AdvanceLogin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.AuthService;
import standin.StandInServer;

/**
 * The plugin as built (target/classes) in plugins/ of a stand-in server in a temporary folder, its config.yml
 * pointing at the service stand-in on a free loopback port. The test's thread is the server's main thread.
 */
final class StandInRun implements AutoCloseable {
    private static final Path CLASSES = Path.of("target", "classes");

    final AuthService service;
    final String serviceUrl;
    private final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private StandInServer server;
    private int mark;

    StandInRun(Path folder, String... premiumNames) throws IOException {
        this.folder = folder;
        service = new AuthService(0, List.of(premiumNames), new PrintStream(requests, true, UTF_8));
        serviceUrl = "http://localhost:" + service.getPort();
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(plugins.resolve("AdvanceLogin.jar")));
                Stream<Path> files = Files.walk(CLASSES)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = CLASSES.relativize(file).toString().replace('\\', '/');
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals("config.yml")) {
                    bytes = new String(bytes, UTF_8).replaceFirst("(?m)^api-url: .*$", "api-url: " + serviceUrl)
                            .replaceFirst("(?m)^  profile-url: .*$", "  profile-url: " + serviceUrl + "/users/profiles/minecraft/")
                            .getBytes(UTF_8);
                }
                jar.putNextEntry(new ZipEntry(name));
                jar.write(bytes);
            }
        }
    }

    /** Writes plugins/AdvanceAuth/config.yml: the service addresses, then yaml; the rest comes from the jar's. */
    StandInRun configure(String yaml) throws IOException {
        Files.writeString(Files.createDirectories(folder.resolve("plugins/AdvanceAuth")).resolve("config.yml"), "api-url: "
                + serviceUrl + "\npremium:\n  profile-url: " + serviceUrl + "/users/profiles/minecraft/\n" + yaml);
        return this;
    }

    StandInRun start() {
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, UTF_8));
        server.start();
        return this;
    }

    void console(String... lines) {
        Arrays.stream(lines).forEach(server::console);
    }

    /** Runs n server ticks at once, with no wait between them. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    /** What the server printed since the last mark. */
    String since() {
        return output.toString(UTF_8).substring(mark);
    }

    void mark() {
        mark = output.toString(UTF_8).length();
    }

    String requests() {
        return requests.toString(UTF_8);
    }

    /** Ticks until what was printed since the last mark holds every text, ten seconds at the most. */
    String await(String... texts) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String seen = since();
        while (!Arrays.stream(texts).allMatch(seen::contains)) {
            String printed = seen;
            assertTrue(System.nanoTime() < deadline, () -> "waited for " + Arrays.toString(texts) + " in:\n" + printed);
            server.tick();
            Thread.sleep(1);
            seen = since();
        }
        return seen;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
        service.stop();
    }
}
