// Stand-in (stubs/) for the plugin's remote services, listening on 127.0.0.1 only: its authentication service, whose
// licence answer always refuses, and the game's profile service, which knows the premium names it was started with.
// Accounts live in memory while it runs. Each request is logged as "METHOD URI".
//   java -cp stand-in-server.jar standin.AuthService PORT [PREMIUM_NAME...]
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AuthService {
    private static final String PROFILES = "/users/profiles/minecraft/";

    private final ObjectMapper json = new ObjectMapper();
    /** Premium names known to the profile service, by lower-case name. */
    private final Map<String, String> premiumNames = new ConcurrentHashMap<>();
    /** Accounts, by lower-case name: whether each is premium. */
    private final Map<String, Boolean> accounts = new ConcurrentHashMap<>();
    private final PrintStream log;
    private final HttpServer http;

    public AuthService(int port, Collection<String> premiumNames, PrintStream log) throws IOException {
        premiumNames.forEach(name -> this.premiumNames.put(name.toLowerCase(Locale.ROOT), name));
        this.log = log;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Map<String, Object> answer;
        try {
            switch (path) {
                case "/api/pluginStatus" -> answer = Map.of("enabled", false);
                case "/api/checkUser" -> {
                    Boolean premium = accounts.get(username(exchange));
                    answer = Map.of("exists", premium != null, "isPremium", Boolean.TRUE.equals(premium));
                }
                case "/api/registerPremium" -> {
                    if (accounts.putIfAbsent(username(exchange), true) == null) {
                        answer = Map.of("success", true);
                    } else {
                        status = 409;
                        answer = Map.of("error", "User already exists", "code", "USER_EXISTS");
                    }
                }
                default -> {
                    String name = path.startsWith(PROFILES) ? premiumNames.get(path.substring(PROFILES.length()).toLowerCase(Locale.ROOT)) : null;
                    if (name != null) {
                        // The id is derived from the name, so it is the same on every run; the
                        // real profile service answers with the account's own UUID, which no name
                        // determines.
                        String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                        answer = Map.of("id", id, "name", name);
                    } else {
                        status = 404;
                        answer = Map.of("error", "Not found");
                    }
                }
            }
        } catch (IOException e) {
            status = 400;
            answer = Map.of("error", "Bad request: " + e.getMessage());
        }
        byte[] body = json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String username(HttpExchange exchange) throws IOException {
        String name = json.readTree(exchange.getRequestBody()).path("username").asText();
        if (name.isEmpty()) {
            throw new IOException("no username");
        }
        return name.toLowerCase(Locale.ROOT);
    }

    public static void main(String[] args) throws IOException {
        AuthService service = new AuthService(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length), System.out);
        System.out.println("Stand-in services listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + service.getPort());
    }
}
