/*
 * Gates players on a Bukkit server behind a remote account service. On join each player is marked
 * logged out and the service is asked whether the name has an account. The player is then logged
 * in at once through a premium check or a saved session token, or sent to a register or login flow
 * with a boss bar, a title, repeating blindness and an optional teleport. Network calls run in
 * asynchronous scheduler tasks and hand results back through runTask, so player, world and chat
 * work happens on the main thread, while per-player state lives in maps keyed by UUID. Login state
 * is an expiry time in playerData, and isLoggedIn gates commands and the protection listeners. A
 * license flag from a periodic status check turns those listeners and commands on or off.
 */
package xyz.alvebex.AdvanceLogin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One instance serves as plugin, event listener and tab completer, which is why it is passed as
 * both arguments to registerEvents and set as the completer for the auth command.
 */
public class AdvanceLogin extends JavaPlugin implements Listener, TabCompleter {
    
    /**
     * Holds login state per player. An entry counts as logged in only while its expiry lies in the
     * future, so join stores an expiry of 0 to mark a player logged out instead of leaving the key
     * absent; isLoggedIn treats both cases the same.
     */
    private final Map<UUID, PlayerAuthData> playerData = new ConcurrentHashMap<>();
    /**
     * Counts failed logins per player. It is raised only on HTTP 401 replies, cleared on a
     * successful login or on quit, and loginPlayer kicks the player once it reaches
     * login.max-attempts.
     */
    private final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    /**
     * Position captured 5 ticks after join, which teleportBackFromAuth uses to return the player
     * once authenticated. The join task checks containsKey, so the first capture in a session
     * wins, and quit removes it.
     */
    private final Map<UUID, Location> originalJoinLocations = new ConcurrentHashMap<>();
    /**
     * Which flow a player is in, as the text "login" or "register". loginPlayer reads it so a
     * USER_NOT_FOUND reply does not restart a register flow that is already running.
     */
    private final Map<UUID, String> requiredAuthType = new ConcurrentHashMap<>();
    /**
     * Maps an IP string to the UUIDs connected from it. It is filled only by checkIPLimit while
     * ip-limit.enabled is true, and onPlayerQuit removes a player and drops the bucket once it is
     * empty.
     */
    private final Map<String, Set<UUID>> ipToPlayers = new ConcurrentHashMap<>();
    /**
     * Players with a service request in flight. Each async handler adds the player before
     * scheduling and removes it in every callback branch, so a second command is refused until the
     * answer arrives. This is a plain HashSet, read and written from command handlers and runTask
     * callbacks.
     */
    private final Set<UUID> processingPlayers = new HashSet<>();
    /**
     * Players who must register: set when the service has no account for them, when an admin marks
     * or resets them, or when premium auto-registration fails. registerPlayer sends membership as
     * both isLegacy and overwriteExisting.
     */
    private final Set<UUID> legacyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Players being moved by one of this plugin's teleports. onPlayerMove skips them so the
     * movement lock does not undo the teleport, and each entry is removed 40 ticks after the
     * teleport was issued.
     */
    private final Map<UUID, Boolean> pendingTeleports = new ConcurrentHashMap<>();
    
    // Session management
    private final Map<UUID, String> playerSessions = new ConcurrentHashMap<>();
    /**
     * Email the service accepted through /setemail, kept for the admin sessioninfo view.
     * onPlayerQuit leaves it in place; logout and an admin reset remove it.
     */
    private final Map<UUID, String> playerEmails = new ConcurrentHashMap<>();

    /**
     * Six-digit code generated locally when a reset request succeeds, cleared together with the
     * other two OTP maps.
     */
    private final Map<UUID, String> otpRequests = new ConcurrentHashMap<>();

    /**
     * Player name at the time the reset was requested; stored and cleared alongside the code and
     * its expiry.
     */
    private final Map<UUID, String> otpUsernames = new ConcurrentHashMap<>();

    /**
     * End of the reset window in epoch milliseconds. verifyOTP refuses to contact the service once
     * it has passed, and cleanupOTPs drops all three OTP entries for a player when it finds an
     * expired one.
     */
    private final Map<UUID, Long> otpExpiry = new ConcurrentHashMap<>();
    
    
    // Premium account management
    private final Map<String, Boolean> premiumCache = new ConcurrentHashMap<>();
    /**
     * Expiry per name for premiumCache, in epoch milliseconds. A cached answer is used only while
     * both maps hold the name and this time still lies ahead; stale entries are not removed, just
     * overwritten on the next lookup.
     */
    private final Map<String, Long> premiumCacheExpiry = new ConcurrentHashMap<>();
    
    // Effects management
    private final Map<UUID, BossBar> playerBossBars = new ConcurrentHashMap<>();
    
    /**
     * Replaced by a fresh getConfig after /auth reload so that later reads see the new file
     * contents.
     */
    private FileConfiguration config;
    /**
     * Identifies this server to the service: sent in every POST body and in the query strings of
     * the status and stats requests. It is loaded from key.txt or generated and written there.
     */
    private String serverKey;
    /**
     * Base for every service endpoint; paths such as /api/login are appended directly to it.
     */
    private String apiUrl;
    /**
     * Shared by every request in this class; its connect timeout comes from the config and its
     * read timeout is fixed at 15 seconds. onDisable shuts down its dispatcher and empties its
     * connection pool.
     */
    private OkHttpClient httpClient;
    /**
     * Writes every request body and reads every service reply into a Map of String to Object, so
     * callers cast each field they use.
     */
    private ObjectMapper objectMapper;
    /**
     * License flag. It starts false, is set by validatePlugin from the status reply, and is forced
     * false on any failed check. Commands and all the protection listeners test it first and do
     * nothing while it is false.
     */
    private boolean pluginEnabled = false;
    
    /**
     * Base URL used when the config has no api-url entry.
     */
    private static final String API_URL = "https://plugins.example";
    /**
     * Connect timeout in milliseconds, 10 seconds, used when the config has no timeout entry.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Length of a reset window in milliseconds: 10 * 60 * 1000 = 600,000.
     */
    private static final long OTP_EXPIRY_TIME = 10 * 60 * 1000;
    
    /**
     * Order matters here: the config and HTTP client must exist before the server key is set, and
     * the key must be set before validatePlugin builds its request URL.
     */
    @Override
    public void onEnable() {
        // Load configuration
        saveDefaultConfig();
        // Kept in a field; every later config read in this class goes through this reference.
        config = getConfig();
        apiUrl = config.getString("api-url", API_URL);
        
        // Initialize HTTP client and ObjectMapper
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(config.getInt("timeout", DEFAULT_TIMEOUT), TimeUnit.MILLISECONDS)
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build();
                
        objectMapper = new ObjectMapper();
        
        // Initialize server key
        initializeServerKey();
        
        // Validate plugin with server
        validatePlugin();
        
        // Register events only if plugin is enabled
        if (pluginEnabled) {
            // The license reply arrives asynchronously, so this branch only registers when the
            // flag is already true; otherwise validatePlugin's main-thread callback registers the
            // listener when the flag turns on.
            getServer().getPluginManager().registerEvents(this, this);
        }
            
        // Start session cleanup task
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::cleanupSessions, 20L * 60, 20L * 60);
            
        // Start plugin validation task (every 5 minutes)
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::validatePlugin, 20L * 60 * 5, 20L * 60 * 5);
            
        // Scheduler values are ticks, at 20 per second: the session cleanup runs every 1200 ticks
        // (60 s), the license check every 6000 ticks (5 minutes) and this OTP cleanup every 600
        // ticks (30 s), each first run one period after enable.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::cleanupOTPs, 20L * 30, 20L * 30);
        
        // Check players that are already online
        identifyLegacyPlayers();
        
        // Display startup message after a short delay
        displayStartupMessage();
        
        // Register tab completer
        getCommand("auth").setTabCompleter(this);
        
    }
    
    /**
     * Loads the server key from key.txt in the data folder, or generates and saves one. After it
     * returns serverKey is never null or empty, because a random UUID string fills any gap.
     */
    private void initializeServerKey() {
        File keyFile = new File(getDataFolder(), "key.txt");
        
        // Check if key.txt exists
        if (keyFile.exists()) {
            try {
                // Read key from file
                serverKey = new String(Files.readAllBytes(keyFile.toPath())).trim();
                getLogger().info("Loaded server key from key.txt");
            } catch (IOException e) {
                getLogger().severe("Failed to read key.txt, generating new key");
                // A read failure overwrites key.txt with a freshly generated key, so the server
                // then presents a different key to the service.
                generateAndSaveServerKey(keyFile);
            }
        } else {
            // Generate new key and save to file
            generateAndSaveServerKey(keyFile);
        }
        
        // Fallback if key is still empty
        if (serverKey == null || serverKey.isEmpty()) {
            // Covers a key.txt holding only whitespace. This fallback stays in memory only, so the
            // next start reads the same file and draws yet another key.
            serverKey = UUID.randomUUID().toString();
            getLogger().warning("Using fallback server key");
        }
    }
    
    /**
     * Creates the data folder if needed, draws a random UUID string as the key and writes it to
     * the given file.
     */
    private void generateAndSaveServerKey(File keyFile) {
        try {
            // Ensure data folder exists
            if (!getDataFolder().exists()) {
                // The folder must exist before FileWriter opens the file, or opening it fails with
                // an IOException.
                getDataFolder().mkdirs();
            }
            
            // Generate new key
            serverKey = UUID.randomUUID().toString();
            
            // Save to file
            try (FileWriter writer = new FileWriter(keyFile)) {
                // The writer is closed by try-with-resources, which flushes the key to disk before
                // the success log.
                writer.write(serverKey);
            }
            
            getLogger().info("Generated new server key and saved to key.txt");
            
        } catch (IOException e) {
            getLogger().severe("Failed to generate/save server key: " + e.getMessage());
            // A second random key replaces the one drawn above and is never saved, so the next
            // start ends up with a different key.
            serverKey = UUID.randomUUID().toString(); // Use temporary key
        }
    }
    
    /**
     * Asks the service whether this server key holds a license, off the main thread, then reports
     * the outcome on the main thread. It is called at enable, every 5 minutes and on /auth reload.
     */
    private void validatePlugin() {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/pluginStatus?serverKey=" + serverKey)
                            .get()
                            .build();
                    
                    // Try-with-resources closes the response, which releases its connection back
                    // to the client's pool.
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<String, Object> result = objectMapper.readValue(
                                response.body().string(), 
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // Captured before the update so the callback can tell a false-to-true
                            // transition from a flag that was already on.
                            boolean wasEnabled = pluginEnabled;
                            // A reply without an enabled field counts as disabled; the cast
                            // expects a JSON boolean there.
                            pluginEnabled = (Boolean) result.getOrDefault("enabled", false);
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    // Only the false-to-true transition registers the listener and
                                    // shows the banner, so a repeated positive check does nothing.
                                    // A negative check logs and messages every holder of
                                    // authplugin.admin each time it runs.
                                    if (pluginEnabled && !wasEnabled) {
                                        // Plugin was enabled
                                        getLogger().info("Plugin enabled - Valid license found!");
                                        getServer().getPluginManager().registerEvents(AdvanceLogin.this, AdvanceLogin.this);
                                        displayStartupMessage();
                                    } else if (!pluginEnabled) {
                                        // Plugin is disabled
                                        getLogger().severe("Plugin disabled - No valid license found!");
                                        Bukkit.broadcast(ChatColor.RED + "[AdvanceAuth] Plugin disabled - Invalid license!", "authplugin.admin");
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            // API error, disable plugin
                            pluginEnabled = false;
                            // A non-2xx reply or missing body turns the flag off with only a
                            // console warning; no main-thread broadcast is sent on this path.
                            getLogger().warning("Could not validate plugin license - Server may be down");
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast or parse, logs and turns the flag
                    // off.
                    getLogger().log(Level.WARNING, "Failed to validate plugin license", e);
                    pluginEnabled = false;
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Prints a framed banner to the console 40 ticks (about 2 s) later. It shows the first 8
     * characters of the server key, the license flag at the moment it prints, and whether
     * premium.enabled is set.
     */
    private void displayStartupMessage() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║           " + ChatColor.AQUA + "AdvanceAuth" + ChatColor.GREEN + " v1.5.0           ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║       " + ChatColor.WHITE + "by " + ChatColor.GOLD + "Sam @ Example Studio" + ChatColor.GREEN + "        ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║        " + ChatColor.YELLOW + "Example Studio Plugins " + ChatColor.GREEN + "        ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║   " + ChatColor.AQUA + "Dashboard: " + ChatColor.WHITE + "https://plugins.example/advancedAuth/dash" + ChatColor.GREEN + " ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║   " + ChatColor.AQUA + "Discord:   " + ChatColor.WHITE + "https://discord.example" + ChatColor.GREEN + "          ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║                                          ║");
                // substring(0, 8) needs a key of at least 8 characters; a generated UUID string
                // has 36.
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║   " + ChatColor.WHITE + "Server Key: " + ChatColor.AQUA + serverKey.substring(0, 8) + "..." + ChatColor.GREEN + "      ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║   " + ChatColor.WHITE + "Status: " + (pluginEnabled ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED") + ChatColor.GREEN + "              ║");
                // Reads premium.enabled without a default, so an absent key shows OFF here.
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "║   " + ChatColor.WHITE + "Premium Auto-Login: " + 
                    (config.getBoolean("premium.enabled") ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF") + 
                    ChatColor.GREEN + "  ║");
                Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
            }
        }.runTaskLater(this, 40L);
    }
    
    /**
     * Runs the join routing for players who are already online when the plugin enables. These
     * players get no playerData entry, which isLoggedIn also treats as logged out, and
     * handlePlayerJoin does not check the license flag.
     */
    private void identifyLegacyPlayers() {
        // Check online players and determine if they're new or legacy
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each call may start its own async service request, one per online player.
            handlePlayerJoin(player);
        }
    }
    
    /**
     * Decides whether a name belongs to a paid account by requesting the configured profile URL
     * with the name appended: a 2xx status means premium, anything else does not. The call blocks,
     * so callers run it off the main thread. It returns false when the feature is off or the
     * request throws.
     */
    private boolean isPremiumAccount(String username) {
        if (!config.getBoolean("premium.enabled", true)) {
            return false;
        }
        
        // Check cache first
        if (config.getBoolean("premium.cache-premium-status", true)) {
            Boolean cached = premiumCache.get(username);
            Long expiry = premiumCacheExpiry.get(username);
            
            // Example: with the default cache-duration of 86400 seconds, an answer stored at time
            // T is reused until T + 86,400,000 ms.
            if (cached != null && expiry != null && expiry > System.currentTimeMillis()) {
                return cached;
            }
        }
        
        // Check with Minecraft API
        try {
            String url = config.getString("premium.profile-url", "https://api.mojang.com/users/profiles/minecraft/") + username;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                // Only the status code decides; the body is not read, so any non-2xx status, such
                // as 404 for an unknown name, counts as not premium.
                boolean premium = response.isSuccessful();
                
                // Cache the result
                if (config.getBoolean("premium.cache-premium-status", true)) {
                    // cache-duration is in seconds and is multiplied by 1000 to get milliseconds.
                    long expiry = System.currentTimeMillis() + 
                            (config.getLong("premium.cache-duration", 86400) * 1000);
                    premiumCache.put(username, premium);
                    premiumCacheExpiry.put(username, expiry);
                }
                
                return premium;
            }
        } catch (Exception e) {
            getLogger().warning("Failed to check premium status for " + username + ": " + e.getMessage());
            // Failures are not cached, so the next join for this name tries the lookup again.
            return false;
        }
    }
    
    /**
     * Routes a player who needs authentication. A saved session token goes to validateSession.
     * Otherwise an async /api/checkUser call reports whether the account exists and whether the
     * service marks it premium, and the main-thread callback chooses auto-login, premium
     * auto-registration, the login flow or the register flow.
     */
    private void handlePlayerJoin(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Check for active session
        String sessionToken = playerSessions.get(playerId);
        // Tokens survive quit because onPlayerQuit leaves playerSessions alone, so a rejoin tries
        // the saved session first. validateSession removes a bad token before calling back here,
        // so this branch is not taken twice in a row.
        if (sessionToken != null) {
            // Validate session with server
            validateSession(player, sessionToken);
            return;
        }
        
        // Query API to check if user exists in database
        new BukkitRunnable() {
            @Override
            public void run() {
                // Check premium status; only Mojang-authenticated (version 4) UUIDs qualify,
                // offline-mode connections carry name-based UUIDs that anyone can claim
                boolean premium = player.getUniqueId().version() == 4 && isPremiumAccount(player.getName());
                
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("serverKey", serverKey);
                    // Sends the local premium result so the service can record it with the lookup.
                    data.put("checkPremium", premium);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/checkUser")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<String, Object> result = objectMapper.readValue(
                                response.body().string(), 
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // The cast needs an exists field in the reply; without it the unboxing
                            // throws and the catch below only sends a command hint.
                            boolean exists = (Boolean) result.get("exists");
                            // A reply without isPremium counts as not premium.
                            boolean isPremiumUser = (Boolean) result.getOrDefault("isPremium", false);
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    // Auto-login needs both the local check and the service's
                                    // isPremium; either alone sends the player to the password
                                    // login.
                                    if (exists) {
                                        // User exists in database
                                        if (premium && isPremiumUser) {
                                            // Premium auto-login
                                            autoLoginPlayer(player);
                                        } else {
                                            // User needs to login
                                            player.sendMessage(colorize(config.getString("messages.welcome-back")
                                                .replace("%player%", player.getName())));
                                            // The flow is recorded before the teleport so later
                                            // code, such as loginPlayer's USER_NOT_FOUND branch,
                                            // can see which flow is active.
                                            requiredAuthType.put(playerId, "login");
                                            teleportToAuthWorld(player, "login");
                                            showAuthEffects(player, "login");
                                        }
                                    } else {
                                        // User is new - auto-register if premium
                                        if (premium && config.getBoolean("premium.auto-register", true)) {
                                            // Auto-register premium account
                                            autoRegisterPremium(player);
                                        } else {
                                            // Regular registration needed
                                            legacyPlayers.add(playerId);
                                            // The legacy mark above makes the following /register
                                            // ask the service to overwrite any existing record.
                                            player.sendMessage(colorize("&eYou need to register with &b/register <password>&e to continue playing."));
                                            requiredAuthType.put(playerId, "register");
                                            teleportToAuthWorld(player, "register");
                                            showAuthEffects(player, "register");
                                        }
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            // Throwing sends a non-2xx reply down the same path as a network
                            // failure: a log line and a generic hint, with the player still logged
                            // out.
                            throw new IOException("User check answered HTTP " + response.code());
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to check user existence for " + player.getName(), e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // No flow, teleport or effects are started on this path; the player
                            // can still use the auth commands because they are logged out.
                            player.sendMessage(colorize("&cPlease use /login <password> or /register <password>"));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Logs a player in without a password. The local expiry uses login.session-duration in
     * seconds, no session token is stored, the auth effects are cleared, and the on-login commands
     * run as the console. It teleports and dispatches commands, so it must run on the main thread.
     */
    private void autoLoginPlayer(Player player) {
        UUID playerId = player.getUniqueId();
        // Example: the default 86400 seconds becomes 86,400,000 ms; the 1000L factor keeps the
        // product in long arithmetic.
        long sessionDuration = this.config.getLong("login.session-duration", 86400) * 1000L;
        PlayerAuthData authData = new PlayerAuthData(
            playerId, 
            System.currentTimeMillis() + sessionDuration
        );
        // Replaces the expiry-0 marker from join, which is what makes isLoggedIn true from here
        // on.
        playerData.put(playerId, authData);
        
        // Send auto-login message
        player.sendMessage(colorize("&aPremium account detected – you have been automatically logged in!"));
        // Scheduled 5 ticks later inside teleportBackFromAuth, so the messages below arrive first.
        teleportBackFromAuth(player);
        
        // Remove from pending lists
        requiredAuthType.remove(playerId);
        legacyPlayers.remove(playerId);
        
        // Show welcome effect
        if (this.config.getBoolean("effects.title.enabled", true)) {
            String title = this.config.getString("effects.title.premium-welcome.title", "&aWelcome &e%player%")
                    .replace("%player%", player.getName());
            String subtitle = this.config.getString("effects.title.premium-welcome.subtitle", "&7You have been automatically logged in");
            sendTitle(player, title, subtitle);
        }
        
        // Hide boss bar
        hideBossBar(player);
        
        // Remove blindness
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        
        // Execute on-login commands
        List<String> commands = this.config.getStringList("on-login");
        // Each entry has %player% replaced with the name and is dispatched by the console sender,
        // so it runs with console permissions.
        if (commands != null && !commands.isEmpty()) {
            for (String cmd : commands) {
                String formattedCmd = cmd.replace("%player%", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCmd);
            }
        }
    }
    
    /**
     * Asks the service to create a premium account without a password. On a 2xx reply the player
     * is logged in; on any other status the player is marked legacy and sent to the register flow.
     * An exception only logs, leaving the player logged out with no flow started.
     */
    private void autoRegisterPremium(Player player) {
        UUID playerId = player.getUniqueId();
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("serverKey", serverKey);
                    // getPlayerIP gives "unknown" when the address cannot be read, and that text
                    // is sent as is.
                    data.put("ip", getPlayerIP(player));
                    data.put("premium", true);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/registerPremium")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    player.sendMessage(colorize("&aPremium account automatically registered! Logging you in..."));
                                    // Runs on the main thread from this runTask callback, as
                                    // autoLoginPlayer requires.
                                    autoLoginPlayer(player);
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            // Auto-registration failed, fall back to manual registration
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    legacyPlayers.add(playerId);
                                    player.sendMessage(colorize("&cAuto-registration failed. Please use &b/register <password>&c."));
                                    requiredAuthType.put(playerId, "register");
                                    teleportToAuthWorld(player, "register");
                                    showAuthEffects(player, "register");
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Auto-register premium failed", e);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Keeps one boss bar per player: the first call builds it from the configured color and style,
     * later calls only change the title. Unknown names fall back to BLUE and SOLID; for example
     * "red" becomes RED through toUpperCase, while a name that is not a BarColor constant throws
     * and yields BLUE.
     */
    private void showBossBar(Player player, String message) {
        if (!config.getBoolean("effects.bossbar.enabled", true)) return;
        
        UUID playerId = player.getUniqueId();
        BossBar bar = playerBossBars.get(playerId);
        
        if (bar == null) {
            BarColor color;
            try {
                // A missing color key uses the default "BLUE", so the fallback in the catch is
                // only needed for a misspelt value.
                color = BarColor.valueOf(config.getString("effects.bossbar.color", "BLUE").toUpperCase());
            } catch (IllegalArgumentException e) {
                color = BarColor.BLUE;
            }
            
            BarStyle style;
            try {
                style = BarStyle.valueOf(config.getString("effects.bossbar.style", "SOLID").toUpperCase());
            } catch (IllegalArgumentException e) {
                style = BarStyle.SOLID;
            }
            
            bar = Bukkit.createBossBar(colorize(message), color, style);
            bar.addPlayer(player);
            // Stored so hideBossBar and later calls find the same bar instead of stacking a second
            // one.
            playerBossBars.put(playerId, bar);
        } else {
            bar.setTitle(colorize(message));
        }
        
        // Set on every call, so a bar that was hidden elsewhere shows again when retitled.
        bar.setVisible(true);
    }
    
    /**
     * Removing from the map first means the next showBossBar builds a fresh bar; removeAll
     * detaches every viewer from the old one.
     */
    private void hideBossBar(Player player) {
        UUID playerId = player.getUniqueId();
        BossBar bar = playerBossBars.remove(playerId);
        if (bar != null) {
            bar.removeAll();
        }
    }
    
    /**
     * Title timings are ticks; the defaults 10, 40 and 10 are half a second to fade in, two
     * seconds on screen and half a second to fade out.
     */
    private void sendTitle(Player player, String title, String subtitle) {
        if (!config.getBoolean("effects.title.enabled", true)) return;
        
        player.sendTitle(
            colorize(title),
            colorize(subtitle),
            config.getInt("effects.title.fade-in", 10),
            config.getInt("effects.title.stay", 40),
            config.getInt("effects.title.fade-out", 10)
        );
    }
    
    /**
     * Duration seconds become ticks: the default 2 gives 40. The config amplifier counts from 1
     * while Bukkit counts from 0, so the default 1 becomes 0, the first level. The three false
     * flags turn off the ambient style, particles and the icon.
     */
    private void applyBlindness(Player player) {
        if (!config.getBoolean("effects.blindness.enabled", true)) return;
        
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.BLINDNESS,
            config.getInt("effects.blindness.duration-seconds", 2) * 20, // Convert to ticks
            config.getInt("effects.blindness.amplifier", 1) - 1, // Bukkit amplifier starts at 0
            false, false, false
        ));
    }
    
    /**
     * Shows the flow's boss bar, title and blindness, then starts a repeating task that reapplies
     * blindness every duration-seconds period until the player logs in or leaves. Each call starts
     * its own timer. Keys are built from the action; for "login" the title path is
     * effects.title.login-required.title with the default "&cLogin Required", and "register"
     * defaults to "&6Registration Required".
     */
    private void showAuthEffects(Player player, String action) {
        // Show boss bar
        String bossMsg = config.getString("effects.bossbar.message-" + action, "&bPlease " + action + " using /" + action + " <password>");
        showBossBar(player, bossMsg);
        
        // Show title
        String titlePath = "effects.title." + action + "-required.title";
        String subPath = "effects.title." + action + "-required.subtitle";
        sendTitle(player, 
            config.getString(titlePath, "&" + (action.equals("login") ? "cLogin" : "6Registration") + " Required"),
            config.getString(subPath, "&7Use /" + action + " <password>"));
        
        // Apply blindness
        applyBlindness(player);
        
        // Schedule blindness refresh
        new BukkitRunnable() {
            @Override
            public void run() {
                // The period equals the effect length, so blindness is renewed as the previous one
                // runs out.
                if (player.isOnline() && !isLoggedIn(player.getUniqueId())) {
                    applyBlindness(player);
                } else {
                    // Stops the timer once the player is gone or logged in, so no task is left
                    // running for them.
                    cancel();
                }
            }
        }.runTaskTimer(this, 
            config.getInt("effects.blindness.duration-seconds", 2) * 20L,
            config.getInt("effects.blindness.duration-seconds", 2) * 20L
        );
    }
    
    /**
     * Moves the player to the configured point for the flow 10 ticks later. A missing or blank
     * world name leaves the player where they are. Missing coordinates fall back to that world's
     * spawn, and a player already within 2 blocks of the target in the same world is not moved.
     */
    private void teleportToAuthWorld(Player player, String action) {
        String worldName = config.getString("auth-world." + action + "-world");
        if (worldName == null || worldName.trim().isEmpty()) {
            getLogger().info("No auth world configured for " + action + ", player remains in current world");
            return;
        }
        
        // Delay teleportation to ensure proper load
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // May load or create the world, see getWorldSafe.
            World authWorld = getWorldSafe(worldName);
            if (authWorld == null) {
                getLogger().warning("Auth world '" + worldName + "' not found or could not be loaded for action: " + action);
                player.sendMessage(colorize("&cAuthentication area is not available. Please contact an administrator."));
                return;
            }
            
            // Each coordinate has its own default, so a config holding only the world name uses
            // the world spawn, while one holding only x mixes that x with the spawn's y and z.
            double x = config.getDouble("auth-world." + action + "-x", authWorld.getSpawnLocation().getX());
            double y = config.getDouble("auth-world." + action + "-y", authWorld.getSpawnLocation().getY());
            double z = config.getDouble("auth-world." + action + "-z", authWorld.getSpawnLocation().getZ());
            float yaw = (float) config.getDouble("auth-world." + action + "-yaw", authWorld.getSpawnLocation().getYaw());
            float pitch = (float) config.getDouble("auth-world." + action + "-pitch", authWorld.getSpawnLocation().getPitch());
            
            Location authLocation = new Location(authWorld, x, y, z, yaw, pitch);
            
            Location currentLoc = player.getLocation();
            // Names are compared first because Location.distance throws when the two locations are
            // in different worlds.
            if (currentLoc.getWorld().getName().equals(authWorld.getName()) && 
                currentLoc.distance(authLocation) <= 2.0) {
                // Player is already close enough to the desired location
                return;
            }
            
            // Flagged before the teleport so onPlayerMove lets the change of position through;
            // cleared 40 ticks later below.
            pendingTeleports.put(player.getUniqueId(), true);

            boolean success = player.teleport(authLocation);
            if (success) {
                if ("login".equals(action)) {
                    player.sendMessage(colorize("&aPlease login with &b/login <password>&a to continue."));
                } else if ("register".equals(action)) {
                    player.sendMessage(colorize("&aPlease register with &b/register <password>&a to continue."));
                }
                getLogger().info("Teleported " + player.getName() + " to " + action + " world: " + worldName);
            } else {
                player.sendMessage(colorize("&cFailed to teleport to authentication area."));
                getLogger().warning("Failed to teleport " + player.getName() + " to auth world: " + worldName);
            }
            
            // The 40-tick delay covers the move events that follow the teleport.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                pendingTeleports.remove(player.getUniqueId());
            }, 40L);
            
        }, 10L);
    }
    
    /**
     * Returns the player 5 ticks later to the stored join location. If that world is no longer
     * loaded or the teleport fails, the player goes to the spawn of the first loaded world. A
     * player already within 5 blocks of the spot is not moved. Without a stored location nothing
     * happens.
     */
    private void teleportBackFromAuth(Player player) {
        UUID playerId = player.getUniqueId();
        Location originalLocation = originalJoinLocations.get(playerId);
        
        if (originalLocation != null) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                World originalWorld = originalLocation.getWorld();
                // Looking the world up by UID checks that it is still loaded on the server.
                if (originalWorld == null || Bukkit.getWorld(originalWorld.getUID()) == null) {
                    // getWorlds().get(0) is the first loaded world, which Bukkit lists first as
                    // the main world.
                    World mainWorld = Bukkit.getWorlds().get(0);
                    pendingTeleports.put(playerId, true);
                    player.teleport(mainWorld.getSpawnLocation());
                    player.sendMessage(colorize("&aWelcome! You have been teleported to spawn."));
                    getLogger().info("Teleported " + player.getName() + " to spawn - original world unavailable");
                } else {
                    Location currentLoc = player.getLocation();
                    // Names are compared before distance, which throws across worlds.
                    if (currentLoc.getWorld().getName().equals(originalWorld.getName()) && 
                        (currentLoc.distance(originalLocation) <= 5.0)) {
                        player.sendMessage(colorize("&aWelcome!"));
                        getLogger().info("Player " + player.getName() + " is already at original location, skipping teleport");
                    } else {
                        pendingTeleports.put(playerId, true);
                        boolean success = player.teleport(originalLocation);
                        if (success) {
                            player.sendMessage(colorize("&aWelcome! You have been returned to your original location."));
                            getLogger().info("Successfully teleported " + player.getName() + " back to original location in world: " + originalWorld.getName());
                        } else {
                            // The spawn teleport here is not guarded by a separate
                            // pendingTeleports entry beyond the one set above, which still covers
                            // it.
                            World mainWorld = Bukkit.getWorlds().get(0);
                            player.teleport(mainWorld.getSpawnLocation());
                            player.sendMessage(colorize("&aWelcome! You have been teleported to spawn."));
                            getLogger().warning("Failed to return " + player.getName() + " to original location, sent to spawn instead");
                        }
                    }
                }
                // Removed after use, so a later logout and login in the same session do not move
                // the player again.
                originalJoinLocations.remove(playerId);
                Bukkit.getScheduler().runTaskLater(this, () -> {
                    pendingTeleports.remove(playerId);
                }, 40L);
                
            }, 5L);
        } else {
            getLogger().info("No original location stored for " + player.getName() + ", keeping player at current location");
        }
    }
    
    /**
     * Returns the loaded world of that name, or asks Bukkit to load or create it through
     * WorldCreator. It returns null when that yields null or throws.
     */
    private World getWorldSafe(String worldName) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            try {
                getLogger().info("Attempting to load world: " + worldName);
                // Runs on the main thread inside the delayed teleport task, and the world is
                // loaded or generated before the teleport continues.
                world = Bukkit.createWorld(new WorldCreator(worldName));
                if (world != null) {
                    getLogger().info("Successfully loaded world: " + worldName);
                } else {
                    getLogger().warning("Failed to create/load world: " + worldName);
                }
            } catch (Exception e) {
                getLogger().warning("Failed to load world: " + worldName + " - " + e.getMessage());
                return null;
            }
        }
        return world;
    }
    
    /**
     * Guards run in this order: console senders are refused, then everything is refused while the
     * license flag is off, then a logged-out player may only use the names in isAuthCommand.
     * Unknown command names return false so Bukkit prints the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(colorize(config.getString("messages.not-player")));
            return true;
        }
        
        if (!pluginEnabled) {
            sender.sendMessage(colorize("&cAdvanceAuth is disabled - No valid license!"));
            return true;
        }
        
        Player player = (Player) sender;
        // Uses the registered command name, so aliases map to the same case.
        String cmd = command.getName().toLowerCase();
        
        // Allow auth commands for unauthenticated players
        if (!isLoggedIn(player.getUniqueId()) && !isAuthCommand(cmd)) {
            player.sendMessage(colorize(config.getString("messages.not-logged-in")));
            return true;
        }
        
        switch (cmd) {
            case "register":
                if (args.length < 1) {
                    player.sendMessage(colorize(config.getString("messages.register-usage")));
                    return true;
                }
                
                // Checked here because onCommand lets logged-in players reach auth commands too.
                if (isLoggedIn(player.getUniqueId())) {
                    player.sendMessage(colorize(config.getString("messages.already-logged-in")));
                    return true;
                }
                
                registerPlayer(player, args[0]);
                return true;
                
            case "login":
                if (args.length < 1) {
                    player.sendMessage(colorize(config.getString("messages.login-usage")));
                    return true;
                }
                
                if (isLoggedIn(player.getUniqueId())) {
                    player.sendMessage(colorize(config.getString("messages.already-logged-in")));
                    return true;
                }
                
                // Check for --session flag
                String sessionFlag = args.length > 1 ? args[1] : null;
                // args[1], when present, is passed as the session flag; only the text --session,
                // in any case, selects the 24-hour session.
                loginPlayer(player, args[0], sessionFlag);
                return true;
                
            case "logout":
                // Logout needs an active login; a logged-out player gets the not-logged-in
                // message.
                if (!isLoggedIn(player.getUniqueId())) {
                    player.sendMessage(colorize(config.getString("messages.not-logged-in")));
                    return true;
                }
                
                logoutPlayer(player);
                return true;
                
            case "auth":
                return handleAuthCommand(player, args);
                
            case "setemail":
                return handleSetEmailCommand(player, args);
                
            case "resetpassword":
                return handleResetPasswordCommand(player, args);
                
            case "verifyotp":
                return handleVerifyOTPCommand(player, args);
                
            case "sessions":
                return handleSessionsCommand(player, args);
        }
        
        return false;
    }
    
    /**
     * With no arguments it prints help, with the admin lines only for holders of authplugin.admin.
     * Any subcommand needs that permission. Subcommands are lowercased before matching, so
     * setLoginLocation and setloginlocation both work.
     */
    private boolean handleAuthCommand(Player player, String[] args) {
        if (args.length == 0) {
            player.sendMessage(colorize("&b&lAdvanceAuth Commands:"));
            player.sendMessage(colorize("&7/register <password> &f- Register a new account"));
            player.sendMessage(colorize("&7/login <password> [--session] &f- Login to your account"));
            player.sendMessage(colorize("&7/logout &f- Logout from your account"));
            player.sendMessage(colorize("&7/setemail <email> &f- Set your email address"));
            player.sendMessage(colorize("&7/resetpassword &f- Reset password via email"));
            player.sendMessage(colorize("&7/verifyotp <otp> <newpassword> &f- Verify OTP & set new password"));
            player.sendMessage(colorize("&7/sessions &f- View your active sessions"));
            
            if (player.hasPermission("authplugin.admin")) {
                player.sendMessage(colorize("&6&lAdmin Commands:"));
                player.sendMessage(colorize("&7/auth reload &f- Reload configuration"));
                player.sendMessage(colorize("&7/auth setLoginLocation &f- Set login teleport location"));
                player.sendMessage(colorize("&7/auth setRegisterLocation &f- Set register teleport location"));
                player.sendMessage(colorize("&7/auth clearLoginLocation &f- Clear login location"));
                player.sendMessage(colorize("&7/auth clearRegisterLocation &f- Clear register location"));
                player.sendMessage(colorize("&7/auth viewLocations &f- View auth locations"));
                player.sendMessage(colorize("&7/auth forceregister <player> &f- Force register a legacy player"));
                player.sendMessage(colorize("&7/auth resetlegacy <player> &f- Reset player account and mark as legacy"));
                player.sendMessage(colorize("&7/auth localregister <player> <password> &f- Emergency local registration"));
                player.sendMessage(colorize("&7/auth stats &f- View server statistics"));
                player.sendMessage(colorize("&7/auth ipinfo <player> &f- View player's IP information"));
                player.sendMessage(colorize("&7/auth sessioninfo <player> &f- View player's session information"));
            }
            return true;
        }
        
        if (!player.hasPermission("authplugin.admin")) {
            player.sendMessage(colorize(config.getString("messages.no-permission")));
            return true;
        }
        
        switch (args[0].toLowerCase()) {
            case "reload":
                // reloadConfig replaces the plugin's config object, so the field must be fetched
                // again on the next line or later reads keep the old values.
                reloadConfig();
                config = getConfig();
                // The license check runs asynchronously, so the success message below does not
                // wait for its result.
                validatePlugin(); // Re-validate on reload
                player.sendMessage(colorize(config.getString("messages.reload-success")));
                return true;
                
            case "setloginlocation":
                setAuthLocation(player, "login");
                return true;
                
            case "setregisterlocation":
                setAuthLocation(player, "register");
                return true;
                
            case "clearloginlocation":
                clearAuthLocation("login");
                player.sendMessage(colorize("&aLogin location cleared. Players will remain in current world."));
                return true;
                
            case "clearregisterlocation":
                clearAuthLocation("register");
                player.sendMessage(colorize("&aRegister location cleared. Players will remain in current world."));
                return true;
                
            case "viewlocations":
                viewAuthLocations(player);
                return true;
                
            case "forceregister":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /auth forceregister <player>"));
                    return true;
                }
                
                // Only online players are found; the mark is stored by UUID.
                Player target = Bukkit.getPlayer(args[1]);
                if (target != null) {
                    // Only adds the legacy mark; it does not start the register flow, teleport the
                    // player or log them out.
                    legacyPlayers.add(target.getUniqueId());
                    player.sendMessage(colorize("&aMarked " + target.getName() + " as a legacy player. They can now register."));
                    target.sendMessage(colorize("&aYou can now register with &b/register <password>&a."));
                } else {
                    player.sendMessage(colorize("&cPlayer not found or not online."));
                }
                return true;
                
            case "resetlegacy":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /auth resetlegacy <player>"));
                    return true;
                }
                
                resetPlayerAccount(player, args[1]);
                return true;
                
            case "localregister":
                if (args.length < 3) {
                    player.sendMessage(colorize("&cUsage: /auth localregister <player> <password>"));
                    return true;
                }
                
                // The target must be online; see emergencyLocalRegister.
                emergencyLocalRegister(player, args[1], args[2]);
                return true;
                
            case "stats":
                showServerStats(player);
                return true;
                
            case "ipinfo":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /auth ipinfo <player>"));
                    return true;
                }
                
                showIPInfo(player, args[1]);
                return true;
                
            case "sessioninfo":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /auth sessioninfo <player>"));
                    return true;
                }
                
                showSessionInfo(player, args[1]);
                return true;
                
            default:
                player.sendMessage(colorize("&cUnknown auth command. Use /auth for help."));
                return true;
        }
    }
    
    /**
     * The format check runs before the login check, so a malformed address is rejected even for a
     * logged-out player.
     */
    private boolean handleSetEmailCommand(Player player, String[] args) {
        if (args.length < 1) {
            player.sendMessage(colorize("&cUsage: /setemail <email>"));
            return true;
        }
        
        String email = args[0];
        if (!isValidEmail(email)) {
            player.sendMessage(colorize("&cInvalid email format. Please use a valid email address."));
            return true;
        }
        
        if (!isLoggedIn(player.getUniqueId())) {
            player.sendMessage(colorize("&cYou must be logged in to set your email."));
            return true;
        }
        
        setPlayerEmail(player, email);
        return true;
    }
    
    /**
     * Takes no arguments; anything typed after the command is ignored.
     */
    private boolean handleResetPasswordCommand(Player player, String[] args) {
        resetPassword(player);
        return true;
    }
    
    /**
     * Only the first two arguments are used, so a new password containing a space is cut at the
     * first space.
     */
    private boolean handleVerifyOTPCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(colorize("&cUsage: /verifyotp <otp> <newpassword>"));
            return true;
        }
        
        String otp = args[0];
        String newPassword = args[1];
        
        verifyOTP(player, otp, newPassword);
        return true;
    }
    
    /**
     * The command needs an active login; the session itself is read from playerSessions.
     */
    private boolean handleSessionsCommand(Player player, String[] args) {
        if (!isLoggedIn(player.getUniqueId())) {
            player.sendMessage(colorize("&cYou must be logged in to view sessions."));
            return true;
        }
        
        showPlayerSessions(player);
        return true;
    }
    
    /**
     * Sends the password to /api/register off the main thread. On success the player is moved into
     * the login flow, with the login world and effects, rather than logged in. On failure the
     * reason comes from the reply's error field, with USER_EXISTS reworded by legacy status; an
     * unparseable body keeps the default text.
     */
    private void registerPlayer(Player player, String password) {
        UUID playerId = player.getUniqueId();
        
        if (processingPlayers.contains(playerId)) {
            player.sendMessage(colorize("&cPlease wait, your request is being processed..."));
            return;
        }
        
        // Added before scheduling and removed in every callback branch, including the exception
        // path, so the player is never left blocked.
        processingPlayers.add(playerId);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("password", password);
                    data.put("serverKey", serverKey);
                    data.put("ip", getPlayerIP(player));
                    
                    // Legacy player handling
                    data.put("isLegacy", legacyPlayers.contains(playerId));
                    // Both flags follow the legacy mark, so only legacy players ask the service to
                    // replace an existing record.
                    data.put("overwriteExisting", legacyPlayers.contains(playerId));
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/register")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        // The body is read once here because an OkHttp response body can be
                        // consumed only once, and the error branch parses this same string.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        
                        if (response.isSuccessful()) {
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    // Registration clears the legacy mark, so a later /register is
                                    // a normal one.
                                    legacyPlayers.remove(playerId);
                                    
                                    player.sendMessage(colorize(config.getString("messages.register-success")));
                                    player.sendMessage(colorize("&aNow please use &b/login " + password + "&a to login!"));
                                    
                                    // Teleport to login world after successful registration
                                    requiredAuthType.put(playerId, "login");
                                    teleportToAuthWorld(player, "login");
                                    showAuthEffects(player, "login");
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            String error = "Registration failed";
                            String code = "";
                            try {
                                Map<String, Object> errorResponse = objectMapper.readValue(
                                    responseBody, 
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                if (errorResponse.containsKey("error")) {
                                    error = errorResponse.get("error").toString();
                                }
                                if (errorResponse.containsKey("code")) {
                                    code = errorResponse.get("code").toString();
                                    
                                    // USER_EXISTS is told apart by the code field; the text
                                    // depends on whether the player holds the legacy mark.
                                    if ("USER_EXISTS".equals(code)) {
                                        if (legacyPlayers.contains(playerId)) {
                                            error = "Account already exists. Since you're a legacy player, please use /login with your existing password, or ask an admin to reset your account with /auth resetlegacy " + player.getName();
                                        } else {
                                            error = "User already exists, please use /login instead";
                                        }
                                    }
                                }
                            } catch (IOException e) {
                            }
                            
                            // Copied into a final local so the anonymous callback can capture it.
                            final String finalError = error;
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    // The configured template fills its %error% placeholder with
                                    // the reason.
                                    player.sendMessage(colorize(config.getString("messages.register-error")
                                        .replace("%error%", finalError)));
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Registration API call failed", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            processingPlayers.remove(playerId);
                            player.sendMessage(colorize(config.getString("messages.api-error")));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Checks the attempt budget before sending: with max-attempts 3, a player who already has 3
     * failures is kicked on the next /login without a request. The call to /api/login asks for a
     * 24-hour or 1-hour session, and the local expiry uses the same choice.
     */
    private void loginPlayer(Player player, String password, String sessionFlag) {
        UUID playerId = player.getUniqueId();
        
        if (processingPlayers.contains(playerId)) {
            player.sendMessage(colorize("&cPlease wait, your request is being processed..."));
            return;
        }
        
        int attempts = loginAttempts.getOrDefault(playerId, 0);
        int maxAttempts = this.config.getInt("login.max-attempts", 3);
        
        // The kick uses the stored count, so it happens on the attempt after the last allowed
        // failure.
        if (attempts >= maxAttempts) {
            player.kickPlayer(colorize(config.getString("messages.login-timeout")));
            return;
        }
        
        processingPlayers.add(playerId);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("password", password);
                    data.put("serverKey", serverKey);
                    data.put("ip", getPlayerIP(player));
                    
                    // Session duration
                    data.put("sessionDuration", sessionFlag != null && sessionFlag.equalsIgnoreCase("--session") ? 24 : 1);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/login")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        String responseBody = response.body() != null ? response.body().string() : "";
                        
                        if (response.isSuccessful()) {
                            Map<String, Object> responseData = objectMapper.readValue(
                                responseBody, 
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            String sessionToken = (String) responseData.get("sessionToken");
                            // Example: --session gives 24*60*60*1000 = 86,400,000 ms, otherwise
                            // 60*60*1000 = 3,600,000 ms; both fit in int before widening to long.
                            long sessionDuration = sessionFlag != null && 
                                sessionFlag.equalsIgnoreCase("--session") ? 24 * 60 * 60 * 1000 : 60 * 60 * 1000;
                            
                            // A success resets the failure count.
                            loginAttempts.remove(playerId);
                            
                            long sessionExpiry = System.currentTimeMillis() + sessionDuration;
                            PlayerAuthData authData = new PlayerAuthData(playerId, sessionExpiry);
                            // Written from the async thread; ConcurrentHashMap makes the login
                            // visible to isLoggedIn on other threads even before the callback
                            // below runs.
                            playerData.put(playerId, authData);
                            
                            // Store session token
                            if (sessionToken != null) {
                                // Kept so a rejoin can restore the login through validateSession.
                                playerSessions.put(playerId, sessionToken);
                            }
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    legacyPlayers.remove(playerId);
                                    
                                    player.sendMessage(colorize(config.getString("messages.login-success")));
                                    
                                    if (sessionFlag != null && sessionFlag.equalsIgnoreCase("--session")) {
                                        player.sendMessage(colorize("&aSession created! You will stay logged in for 24 hours."));
                                    }
                                    
                                    // Scheduled 5 ticks later, so the welcome and join messages
                                    // arrive first.
                                    teleportBackFromAuth(player);
                                    
                                    String joinMessage = config.getString("messages.custom-join-message", "&a%player% joined the server!")
                                            .replace("%player%", player.getName());
                                    // onPlayerJoin suppresses the vanilla join message, so the
                                    // public join announcement happens here, after login.
                                    Bukkit.broadcastMessage(colorize(joinMessage));
                                    
                                    List<String> commands = config.getStringList("on-login");
                                    if (commands != null && !commands.isEmpty()) {
                                        for (String cmd : commands) {
                                            String formattedCmd = cmd.replace("%player%", player.getName());
                                            // Runs as the console sender with %player% replaced,
                                            // the same as autoLoginPlayer.
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), formattedCmd);
                                        }
                                    }
                                    
                                    // Clearing the flow, boss bar and blindness here stops the
                                    // refresh timer, which cancels itself once isLoggedIn is true.
                                    requiredAuthType.remove(playerId);
                                    hideBossBar(player);
                                    player.removePotionEffect(PotionEffectType.BLINDNESS);
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            String error = "Invalid credentials";
                            String code = "";
                            try {
                                Map<String, Object> errorResponse = objectMapper.readValue(
                                    responseBody, 
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                if (errorResponse.containsKey("error")) {
                                    error = errorResponse.get("error").toString();
                                }
                                if (errorResponse.containsKey("code")) {
                                    code = errorResponse.get("code").toString();
                                }
                                
                                // A banned reply kicks with the service's error text and returns
                                // early, so it neither counts an attempt nor sends the generic
                                // error.
                                if (errorResponse.containsKey("banned") && (Boolean) errorResponse.get("banned")) {
                                    final String banMessage = error;
                                    new BukkitRunnable() {
                                        @Override
                                        public void run() {
                                            processingPlayers.remove(playerId);
                                            player.kickPlayer(colorize(banMessage));
                                        }
                                    }.runTask(AdvanceLogin.this);
                                    return;
                                }
                            } catch (IOException e) {
                            }
                            
                            // Only 401 counts against the limit; other error statuses leave the
                            // counter unchanged.
                            if (response.code() == 401) {
                                loginAttempts.put(playerId, attempts + 1);
                            }
                            

                            final String finalError = error;
                            final String finalCode = code;
                            // Example: maxAttempts 3 and attempts 0 leave 2 after this failure; at
                            // attempts 2 it is 0, so no remaining-attempts line is sent and the
                            // next /login kicks.
                            final int remainingAttempts = maxAttempts - (attempts + 1);
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    
                                    // USER_NOT_FOUND switches the player to registration and marks
                                    // them legacy instead of showing the login error.
                                    if ("USER_NOT_FOUND".equals(finalCode)) {
                                        legacyPlayers.add(playerId);
                                        player.sendMessage(colorize("&cUser not found! Please use &b/register <password>&c to create an account."));
                                        player.sendMessage(colorize("&7(You joined before the authentication plugin was added)"));
                                        
                                        String currentAuthType = requiredAuthType.get(playerId);
                                        // Restarting only when not already in the register flow
                                        // avoids a second teleport and another blindness timer.
                                        if (!"register".equals(currentAuthType)) {
                                            requiredAuthType.put(playerId, "register");
                                            teleportToAuthWorld(player, "register");
                                            showAuthEffects(player, "register");
                                        }
                                    } else {
                                        player.sendMessage(colorize(config.getString("messages.login-error")
                                            .replace("%error%", finalError)));
                                        
                                        // The remaining count is shown only for 401 failures,
                                        // which are the ones counted above.
                                        if (remainingAttempts > 0 && response.code() == 401) {
                                            player.sendMessage(colorize(config.getString("messages.login-attempts")
                                                .replace("%attempts%", String.valueOf(remainingAttempts))));
                                        }
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Login API call failed", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            processingPlayers.remove(playerId);
                            player.sendMessage(colorize(config.getString("messages.api-error")));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Clears local login and OTP state, asks the service to drop the session token, and broadcasts
     * a leave message. loginAttempts and the stored join location are left as they are, and no
     * auth flow or teleport is started.
     */
    private void logoutPlayer(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Invalidate session on server
        String sessionToken = playerSessions.get(playerId);
        if (sessionToken != null) {
            // The token is read before playerSessions is cleared below, since invalidateSession
            // needs it.
            invalidateSession(player, sessionToken);
        }
        
        // Removing the entry makes isLoggedIn false at once, before the service has answered.
        playerData.remove(playerId);
        processingPlayers.remove(playerId);
        requiredAuthType.remove(playerId);
        playerSessions.remove(playerId);
        playerEmails.remove(playerId);

        otpRequests.remove(playerId);
        otpUsernames.remove(playerId);
        otpExpiry.remove(playerId);
        
        // Remove effects
        hideBossBar(player);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        
        String leaveMessage = config.getString("messages.custom-leave-message", "&c%player% left the server!")
                .replace("%player%", player.getName());
        Bukkit.broadcastMessage(colorize(leaveMessage));
        
        player.sendMessage(colorize(config.getString("messages.logout-success")));
    }
    
    /**
     * Fire-and-forget: the response is closed unread, and failures only log.
     */
    private void invalidateSession(Player player, String sessionToken) {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionToken", sessionToken);
                    data.put("serverKey", serverKey);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/logout")
                            .post(body)
                            .build();
                    
                    httpClient.newCall(request).execute().close();
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to invalidate session on backend", e);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Restores a login from a saved token. On a valid reply the main-thread callback sets a fresh
     * local expiry from login.session-duration, not from the token's remaining time. Any other
     * outcome, including a non-2xx reply or an exception, removes the token and reruns
     * handlePlayerJoin, which then takes the account-check path.
     */
    private void validateSession(Player player, String sessionToken) {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionToken", sessionToken);
                    data.put("serverKey", serverKey);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/validateSession")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<String, Object> result = objectMapper.readValue(
                                response.body().string(),
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // The session must come from the IP it was made on, offline-mode names anyone can claim
                            boolean valid = (Boolean) result.get("valid") && getPlayerIP(player).equals(result.get("ipAddress"));
                            
                            // Logging in here also returns the player from the auth location and
                            // clears the flow and legacy mark.
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    if (valid) {
                                        // Session is valid, proceed with login
                                        long sessionDuration = config.getLong("login.session-duration", 86400) * 1000;
                                        PlayerAuthData authData = new PlayerAuthData(
                                            player.getUniqueId(),
                                            System.currentTimeMillis() + sessionDuration
                                        );
                                        playerData.put(player.getUniqueId(), authData);
                                        
                                        player.sendMessage(colorize("&aSession restored! Welcome back, " + player.getName() + "!"));
                                        teleportBackFromAuth(player);
                                        requiredAuthType.remove(player.getUniqueId());
                                        legacyPlayers.remove(player.getUniqueId());
                                    } else {
                                        // Session is invalid, remove it
                                        playerSessions.remove(player.getUniqueId());
                                        // Fall back to normal login process
                                        handlePlayerJoin(player);
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            // Throwing routes a non-2xx reply into the catch, which drops the
                            // token and falls back to the normal join routing.
                            throw new IOException("Session check answered HTTP " + response.code());
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to validate session", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Session could not be checked, fall back to normal login process
                            playerSessions.remove(player.getUniqueId());
                            handlePlayerJoin(player);
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    /**
     * Posts the address to /api/setmail. On a 2xx reply it is also kept in playerEmails, written
     * from the async thread before the main-thread confirmation.
     */
    private void setPlayerEmail(Player player, String email) {
        UUID playerId = player.getUniqueId();
        
        if (processingPlayers.contains(playerId)) {
            player.sendMessage(colorize("&cPlease wait, your request is being processed..."));
            return;
        }
        
        processingPlayers.add(playerId);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("email", email);
                    data.put("serverKey", serverKey);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/setmail")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        // Read once for the error branch, since the body cannot be read twice.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        
                        if (response.isSuccessful()) {
                            // Store email locally
                            playerEmails.put(playerId, email);
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    player.sendMessage(colorize("&aEmail set successfully!"));
                                    player.sendMessage(colorize("&7You can now use /resetpassword if you forget your password."));
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            String error = "Failed to set email";
                            try {
                                Map<String, Object> errorResponse = objectMapper.readValue(
                                    responseBody, 
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                if (errorResponse.containsKey("error")) {
                                    error = errorResponse.get("error").toString();
                                }
                            } catch (IOException e) {
                            }
                            
                            final String finalError = error;
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    player.sendMessage(colorize("&cFailed to set email: " + finalError));
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Set email API call failed", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            processingPlayers.remove(playerId);
                            player.sendMessage(colorize("&cAPI error occurred while setting email."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    /**
     * Starts a password reset. The service looks up the account's email and, when success is true,
     * the reply carries a message and a masked address to show. A local six-digit code and a
     * 10-minute window are then recorded. A 2xx reply with success false is told apart by text
     * inside its error field.
     */
    private void resetPassword(Player player) {
        UUID playerId = player.getUniqueId();
        
        if (processingPlayers.contains(playerId)) {
            player.sendMessage(colorize("&cPlease wait, your request is being processed..."));
            return;
        }
        
        processingPlayers.add(playerId);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("serverKey", serverKey);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/resetPasswordByUsername")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        String responseBody = response.body() != null ? response.body().string() : "";
                        
                        if (response.isSuccessful()) {
                            Map<String, Object> responseData = objectMapper.readValue(
                                responseBody, 
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // The cast needs a success field in the reply; without it the unboxing
                            // throws into the outer catch.
                            boolean success = (Boolean) responseData.get("success");
                            if (success) {
                                String message = (String) responseData.get("message");
                                String maskedEmail = (String) responseData.get("email");
                                String localOTP = generateLocalOTP();
                                
                                otpRequests.put(playerId, localOTP);
                                // Expiry is now plus 600,000 ms, matching the 10 minutes stated to
                                // the player below.
                                otpExpiry.put(playerId, System.currentTimeMillis() + OTP_EXPIRY_TIME);
                                otpUsernames.put(playerId, player.getName());

                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        processingPlayers.remove(playerId);
                                        player.sendMessage(colorize("&a✓ " + message));
                                        player.sendMessage(colorize("&7Sent to: &f" + maskedEmail));
                                        player.sendMessage(colorize("&7Please check your email for the OTP code."));
                                        player.sendMessage(colorize("&7Use &b/verifyotp <otp> <newpassword> &7to reset your password."));
                                        player.sendMessage(colorize("&e⚠ OTP expires in 10 minutes."));
                                        
                                        getLogger().info("Password reset OTP requested for " + player.getName() + " (Email: " + maskedEmail + ")");
                                    }
                                }.runTask(AdvanceLogin.this);
                            } else {
                                String error = (String) responseData.get("error");
                                final String finalError = error != null ? error : "Unknown error";
                                
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        processingPlayers.remove(playerId);
                                        
                                        // Matching uses contains on the error text, so the
                                        // service's wording must include these phrases for the
                                        // specific hints to appear.
                                        if (finalError.contains("No email set")) {
                                            player.sendMessage(colorize("&c✗ No email is set for your account."));
                                            player.sendMessage(colorize("&7Please set your email first with &b/setemail <email>&7."));
                                        } else if (finalError.contains("User not found")) {
                                            player.sendMessage(colorize("&c✗ User not found. Please register first with /register."));
                                        } else {

                                            player.sendMessage(colorize("&c✗ Password reset failed: " + finalError));
                                        }
                                    }
                                }.runTask(AdvanceLogin.this);
                            }
                        } else {
                            String error = "Failed to request password reset";
                            try {
                                Map<String, Object> errorResponse = objectMapper.readValue(
                                    responseBody, 
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                if (errorResponse.containsKey("error")) {
                                    error = errorResponse.get("error").toString();
                                }
                            } catch (IOException e) {
                            }
                            
                            final String finalError = error;
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    // The detailed reason from the service goes only to the
                                    // console log; the player sees a general message.
                                    player.sendMessage(colorize("&c✗ Could not verify your account. Please try again."));
                                    getLogger().warning("Password reset API error for " + player.getName() + ": " + finalError);
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Password reset API call failed for " + player.getName(), e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            processingPlayers.remove(playerId);
                            player.sendMessage(colorize("&c✗ Could not connect to authentication server. Please try again later."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    /**
     * nextInt(999999) returns 0 to 999998 and %06d pads to six digits, so 4721 becomes "004721".
     */
    private String generateLocalOTP() {
        SecureRandom random = new SecureRandom();
        return String.format("%06d", random.nextInt(999999));
    }
    /**
     * Refuses without a request when no reset window exists or it has passed, clearing all three
     * OTP entries. Otherwise it hands the typed code and new password to the service, which
     * decides whether the code matches.
     */
    private void verifyOTP(Player player, String otp, String newPassword) {
        UUID playerId = player.getUniqueId();
        
        if (processingPlayers.contains(playerId)) {
            player.sendMessage(colorize("&cPlease wait, your request is being processed..."));
            return;
        }
        
        // Check if OTP is expired
        Long expiryTime = otpExpiry.get(playerId);
        // A missing expiry means no reset was requested in this session, or it was already used or
        // cleaned up.
        if (expiryTime == null || System.currentTimeMillis() > expiryTime) {
            player.sendMessage(colorize("&c✗ OTP has expired. Please request a new one with /resetpassword."));
            otpUsernames.remove(playerId);
            otpExpiry.remove(playerId);
            otpRequests.remove(playerId);
            return;
        }
        
        // Check if OTP matches (optional local validation)
        String storedOTP = otpRequests.get(playerId);
        if (storedOTP != null && !storedOTP.equals(otp)) {
            // Continue to server validation anyway
        }
        
        processOTPVerification(player, playerId, otp, newPassword);
    }
    /**
     * Sends name, code and new password to /api/verifyOTPByUsername. Any 2xx reply clears the
     * local OTP state whether success is true or false, so a rejected code needs a new
     * /resetpassword; a non-2xx reply or an exception keeps it for another try inside the window.
     * On success a logged-in player is logged out.
     */
    private void processOTPVerification(Player player, UUID playerId, String otp, String newPassword) {
        processingPlayers.add(playerId);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", player.getName());
                    data.put("serverKey", serverKey);
                    data.put("otp", otp);
                    data.put("newPassword", newPassword);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/verifyOTPByUsername")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        String responseBody = response.body() != null ? response.body().string() : "";
                        
                        if (response.isSuccessful()) {
                            Map<String, Object> responseData = objectMapper.readValue(
                                responseBody, 
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // The cast needs a success field; without it the unboxing throws into
                            // the outer catch and the OTP state is kept.
                            boolean success = (Boolean) responseData.get("success");
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    
                                    otpUsernames.remove(playerId);
                                    otpExpiry.remove(playerId);
                                    otpRequests.remove(playerId);
                                    
                                    if (success) {
                                        player.sendMessage(colorize("&a✓ Password changed successfully!"));
                                        player.sendMessage(colorize("&7You can now login with your new password."));
                                        
                                        // Log out player for security
                                        if (isLoggedIn(playerId)) {
                                            // logoutPlayer also clears the OTP maps and announces
                                            // a leave, which is harmless here since they were just
                                            // cleared.
                                            logoutPlayer(player);
                                            player.sendMessage(colorize("&e⚠ You have been logged out for security. Please login with your new password."));
                                        }
                                        
                                        player.sendMessage(colorize("&7Use &b/login " + newPassword + " &7to login."));
                                    } else {
                                        String error = (String) responseData.get("error");
                                        player.sendMessage(colorize("&c✗ OTP verification failed: " + (error != null ? error : "Unknown error")));
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        } else {
                            String error = "Failed to verify OTP";
                            try {
                                Map<String, Object> errorResponse = objectMapper.readValue(
                                    responseBody, 
                                    new TypeReference<Map<String, Object>>() {}
                                );
                                if (errorResponse.containsKey("error")) {
                                    error = errorResponse.get("error").toString();
                                }
                            } catch (IOException e) {
                            }
                            
                            final String finalError = error;
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    processingPlayers.remove(playerId);
                                    player.sendMessage(colorize("&c✗ OTP verification failed: " + finalError));
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "OTP verification API call failed for " + player.getName(), e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            processingPlayers.remove(playerId);
                            player.sendMessage(colorize("&c✗ Could not connect to authentication server. Please try again."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    /**
     * Queries /api/validateSession with the saved token and displays the status along with the
     * service's timeRemaining, lastActivity and ipAddress. Only the first 16 characters of the
     * token are shown.
     */
    private void showPlayerSessions(Player player) {
        UUID playerId = player.getUniqueId();
        String sessionToken = playerSessions.get(playerId);
        
        if (sessionToken == null) {
            player.sendMessage(colorize("&cNo active sessions found."));
            return;
        }
        
        // Get session info from server
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("sessionToken", sessionToken);
                    data.put("serverKey", serverKey);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/validateSession")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<String, Object> result = objectMapper.readValue(
                                response.body().string(),
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            // The cast needs a valid field in the reply; without it the unboxing
                            // throws into the catch, which sends the failure message.
                            boolean valid = (Boolean) result.get("valid");
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    player.sendMessage(colorize("&6&lYour Session Info:"));
                                    player.sendMessage(colorize("&7Status: " + (valid ? "&aActive" : "&cExpired")));
                                    if (valid) {
                                        player.sendMessage(colorize("&7Session Token: &f" + sessionToken.substring(0, 16) + "..."));
                                        player.sendMessage(colorize("&7Expires in: &f" + result.get("timeRemaining") + " hours"));
                                        player.sendMessage(colorize("&7Last Activity: &f" + result.get("lastActivity")));
                                        player.sendMessage(colorize("&7IP Address: &f" + result.get("ipAddress")));
                                    }
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to get session info", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.sendMessage(colorize("&cFailed to retrieve session information."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    /**
     * Fetches /api/stats with the server key in the query string and prints five counters exactly
     * as the service returns them.
     */
    private void showServerStats(Player admin) {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/stats?serverKey=" + serverKey)
                            .get()
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            Map<String, Object> result = objectMapper.readValue(
                                response.body().string(),
                                new TypeReference<Map<String, Object>>() {}
                            );
                            
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    admin.sendMessage(colorize("&6&lServer Statistics:"));
                                    admin.sendMessage(colorize("&7Total Users: &f" + result.get("totalUsers")));
                                    admin.sendMessage(colorize("&7Active Today: &f" + result.get("loggedInToday")));
                                    admin.sendMessage(colorize("&7New Registrations (30d): &f" + result.get("registrationsLast30Days")));
                                    admin.sendMessage(colorize("&7Banned Users: &f" + result.get("bannedUsers")));
                                    admin.sendMessage(colorize("&7Active Users: &f" + result.get("activeUsers")));
                                }
                            }.runTask(AdvanceLogin.this);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to get server stats", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            admin.sendMessage(colorize("&cFailed to retrieve server statistics."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    /**
     * Lists the online players recorded under the target's IP. ipToPlayers is filled only while
     * ip-limit.enabled is on, so with the limit off the list is empty. Players no longer online
     * are skipped by the null check, and the Online and Offline label shows isLoggedIn rather than
     * connection state.
     */
    private void showIPInfo(Player admin, String targetName) {
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            admin.sendMessage(colorize("&cPlayer not found or not online."));
            return;
        }
        
        String ip = getPlayerIP(target);
        admin.sendMessage(colorize("&6&lIP Information for " + target.getName() + ":"));
        admin.sendMessage(colorize("&7Current IP: &f" + ip));
        admin.sendMessage(colorize("&7Players with same IP:"));
        
        // getOrDefault returns a throwaway empty set for an unknown IP and does not add it to the
        // map.
        Set<UUID> playersWithSameIP = ipToPlayers.getOrDefault(ip, new HashSet<>());
        for (UUID playerId : playersWithSameIP) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null) {
                admin.sendMessage(colorize("&7- &f" + p.getName() + " &7(" + (isLoggedIn(playerId) ? "&aOnline" : "&cOffline") + "&7)"));
            }
        }
    }
    /**
     * Shows the local view of a player's login for admins. Remaining minutes come from integer
     * division: an expiry 5,400,000 ms ahead gives 5400 s and then 90 minutes, and any partial
     * minute is dropped.
     */
    private void showSessionInfo(Player admin, String targetName) {
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            admin.sendMessage(colorize("&cPlayer not found or not online."));
            return;
        }
        
        UUID targetId = target.getUniqueId();
        String sessionToken = playerSessions.get(targetId);
        PlayerAuthData authData = playerData.get(targetId);
        
        admin.sendMessage(colorize("&6&lSession Information for " + target.getName() + ":"));
        admin.sendMessage(colorize("&7Logged In: " + (isLoggedIn(targetId) ? "&aYes" : "&cNo")));
        
        if (authData != null) {
            // A player who joined but has not logged in carries expiry 0, so this difference is
            // negative.
            long timeRemaining = (authData.getExpiryTime() - System.currentTimeMillis()) / 1000 / 60;
            admin.sendMessage(colorize("&7Session Expires in: &f" + timeRemaining + " minutes"));
        }
        
        if (sessionToken != null) {
            admin.sendMessage(colorize("&7Session Token: &f" + sessionToken.substring(0, 16) + "..."));
        } else {
            admin.sendMessage(colorize("&7Session Token: &cNot set"));
        }
        
        admin.sendMessage(colorize("&7Email: &f" + playerEmails.getOrDefault(targetId, "Not set")));
    }
    /**
     * Writes the admin's position under auth-world.<type>-world, -x, -y, -z, -yaw and -pitch and
     * saves the file; teleportToAuthWorld reads the same keys. For type login this writes
     * auth-world.login-world and so on.
     */
    private void setAuthLocation(Player player, String type) {
        Location loc = player.getLocation();
        String worldName = loc.getWorld().getName();
        
        config.set("auth-world." + type + "-world", worldName);
        config.set("auth-world." + type + "-x", loc.getX());
        config.set("auth-world." + type + "-y", loc.getY());
        config.set("auth-world." + type + "-z", loc.getZ());
        config.set("auth-world." + type + "-yaw", loc.getYaw());
        config.set("auth-world." + type + "-pitch", loc.getPitch());
        
        saveConfig();
        
        // Capitalises the first letter, so "login" is shown as "Login".
        player.sendMessage(colorize("&a" + type.substring(0, 1).toUpperCase() + type.substring(1) + " location set to your current position in world: " + worldName));
        getLogger().info("Set " + type + " location to: " + worldName + " " + loc.getX() + "," + loc.getY() + "," + loc.getZ());
    }
    /**
     * A blank world name is what teleportToAuthWorld and viewAuthLocations treat as no location,
     * so clearing the name alone turns the teleport off; the zeroed numbers are not read while the
     * name is blank.
     */
    private void clearAuthLocation(String type) {
        config.set("auth-world." + type + "-world", "");
        config.set("auth-world." + type + "-x", 0);
        config.set("auth-world." + type + "-y", 0);
        config.set("auth-world." + type + "-z", 0);
        config.set("auth-world." + type + "-yaw", 0);
        config.set("auth-world." + type + "-pitch", 0);
        
        saveConfig();
    }
    /**
     * Reads the same keys setAuthLocation writes and rounds each coordinate to the nearest whole
     * number, so 12.6 shows as 13.
     */
    private void viewAuthLocations(Player player) {
        String loginWorld = config.getString("auth-world.login-world", "");
        String registerWorld = config.getString("auth-world.register-world", "");
        
        player.sendMessage(colorize("&6&lAuth Locations:"));
        
        // The empty default means an absent key also shows as Not set.
        if (loginWorld.isEmpty()) {
            player.sendMessage(colorize("&7Login Location: &cNot set"));
        } else {
            double x = config.getDouble("auth-world.login-x", 0);
            double y = config.getDouble("auth-world.login-y", 0);
            double z = config.getDouble("auth-world.login-z", 0);
            player.sendMessage(colorize("&7Login Location: &a" + loginWorld + " &f(" + 
                Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z) + ")"));
        }
        
        if (registerWorld.isEmpty()) {
            player.sendMessage(colorize("&7Register Location: &cNot set"));
        } else {
            double x = config.getDouble("auth-world.register-x", 0);
            double y = config.getDouble("auth-world.register-y", 0);
            double z = config.getDouble("auth-world.register-z", 0);
            player.sendMessage(colorize("&7Register Location: &a" + registerWorld + " &f(" + 
                Math.round(x) + ", " + Math.round(y) + ", " + Math.round(z) + ")"));
        }
    }
    
    /**
     * Grants a local login lasting login.session-duration without contacting the service, then
     * clears the effects and returns the player to the join location. No account or session token
     * is created, so the login lasts only while the playerData entry does.
     */
    private void emergencyLocalRegister(Player admin, String targetName, String password) {
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            admin.sendMessage(colorize("&cPlayer not found or not online."));
            return;
        }
        
        // Create local session
        long sessionDuration = config.getLong("login.session-duration", 86400) * 1000;
        PlayerAuthData authData = new PlayerAuthData(target.getUniqueId(), System.currentTimeMillis() + sessionDuration);
        playerData.put(target.getUniqueId(), authData);
        legacyPlayers.remove(target.getUniqueId());
        
        admin.sendMessage(colorize("&aEmergency local registration for " + targetName + " successful!"));
        target.sendMessage(colorize("&aYou have been registered locally by an admin. You can now play."));
        
        teleportBackFromAuth(target);
        hideBossBar(target);
        target.removePotionEffect(PotionEffectType.BLINDNESS);
    }
    
    /**
     * Asks the service to reset the named account. Only the name is sent, so offline names work
     * too. If the target is online afterwards, their local login, token and email are dropped and
     * the legacy mark set, so their next /register asks the service to overwrite.
     */
    private void resetPlayerAccount(Player admin, String targetName) {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("username", targetName);
                    data.put("serverKey", serverKey);
                    data.put("adminAction", true);
                    
                    RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"),
                        objectMapper.writeValueAsString(data)
                    );
                    
                    Request request = new Request.Builder()
                            .url(apiUrl + "/api/resetUser")
                            .post(body)
                            .build();
                    
                    try (Response response = httpClient.newCall(request).execute()) {
                        // Status and body are read inside the try block because the response is
                        // closed when it ends.
                        boolean success = response.isSuccessful();
                        String responseMessage = response.body() != null ? response.body().string() : "";
                        
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    admin.sendMessage(colorize("&aSuccessfully reset account for " + targetName + ". They can now register as a legacy player."));
                                    
                                    Player target = Bukkit.getPlayer(targetName);
                                    if (target != null) {
                                        legacyPlayers.add(target.getUniqueId());
                                        // Removing the entry logs the player out at once; no flow,
                                        // effects or teleport are started here.
                                        playerData.remove(target.getUniqueId());
                                        playerSessions.remove(target.getUniqueId());
                                        playerEmails.remove(target.getUniqueId());
                                        target.sendMessage(colorize("&aYour account has been reset by an admin. You can now register with &b/register <password>&a."));
                                        hideBossBar(target);
                                        target.removePotionEffect(PotionEffectType.BLINDNESS);
                                    }
                                } else {
                                    admin.sendMessage(colorize("&cFailed to reset account for " + targetName + ". Error: " + responseMessage));
                                }
                            }
                        }.runTask(AdvanceLogin.this);
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "Reset user API call failed", e);
                    
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            admin.sendMessage(colorize("&cAPI error occurred while resetting account."));
                        }
                    }.runTask(AdvanceLogin.this);
                }
            }
        }.runTaskAsynchronously(this);
    }
    
    private boolean isValidEmail(String email) {
        return email.matches("^[A-Za-z0-9+_.-]+@(.+)$");
    }
    
    /**
     * Runs every 30 s off the main thread. The ConcurrentHashMap iterator supports remove, and the
     * other two OTP maps are cleared by the same key.
     */
    private void cleanupOTPs() {
        long now = System.currentTimeMillis();
        
        // Clean up expired OTPs
        Iterator<Map.Entry<UUID, Long>> iterator = otpExpiry.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (entry.getValue() < now) {
                UUID playerId = entry.getKey();
                iterator.remove();
                otpUsernames.remove(playerId);
                otpRequests.remove(playerId);
                
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.sendMessage(colorize("&c✗ Your OTP has expired. Please request a new one."));
                }
            }
        }
    }
    /**
     * Always suppresses the vanilla join message and schedules the join-location capture, even
     * with the license off. With it on, this applies the IP limit, marks the player logged out
     * with expiry 0 and starts the routing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    // containsKey keeps the first capture of a session; quit removes the entry, so
                    // each new session captures once.
                    if (!originalJoinLocations.containsKey(playerId)) {
                        originalJoinLocations.put(playerId, player.getLocation().clone());
                        getLogger().info("Stored original join location for " + player.getName() + " on join: " + 
                            player.getLocation().getWorld().getName() + " " + 
                            player.getLocation().getBlockX() + "," + player.getLocation().getBlockY() + "," + player.getLocation().getBlockZ());
                    }
                }
            }
        }.runTaskLater(this, 5L);
        
        event.setJoinMessage(null);
        
        if (!pluginEnabled) {
            return;
        }
        
        if (!checkIPLimit(player)) {
            player.kickPlayer(colorize(config.getString("messages.ip-limit-exceeded", "&cToo many players from your IP address!")));
            return;
        }

        // Expiry 0 is never in the future, so isLoggedIn stays false until a login path replaces
        // this entry.
        playerData.put(playerId, new PlayerAuthData(playerId, 0L));
        handlePlayerJoin(player);
    }
    
    /**
     * Broadcasts a leave message only for logged-in players, then clears per-player state.
     * playerSessions and playerEmails are kept so a saved session can be restored on rejoin. The
     * IP bucket is dropped once its last member leaves.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        event.setQuitMessage(null);
        
        if (isLoggedIn(playerId)) {
            String leaveMessage = config.getString("messages.custom-leave-message", "&c%player% left the server!")
                    .replace("%player%", player.getName());
            Bukkit.broadcastMessage(colorize(leaveMessage));
        }
        
        playerData.remove(playerId);
        loginAttempts.remove(playerId);
        originalJoinLocations.remove(playerId);
        requiredAuthType.remove(playerId);
        processingPlayers.remove(playerId);
        legacyPlayers.remove(playerId);
        pendingTeleports.remove(playerId);
        otpRequests.remove(playerId);
        otpUsernames.remove(playerId);
        otpExpiry.remove(playerId);
        
        // Clean up BossBar
        hideBossBar(player);
        
        // Remove blindness
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        
        // Clean up IP tracking
        String ip = getPlayerIP(player);
        Set<UUID> playersWithIP = ipToPlayers.get(ip);
        if (playersWithIP != null) {
            playersWithIP.remove(playerId);
            if (playersWithIP.isEmpty()) {
                ipToPlayers.remove(ip);
            }
        }
    }
    
    /**
     * Blocks every command except the auth ones for logged-out players. The message has its
     * leading slash removed, is lowercased and split on spaces, so "/Login pw" gives cmd "login".
     * A namespaced form with a prefix and colon does not equal any listed name and is blocked too.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!pluginEnabled) {
            return;
        }
        
        Player player = event.getPlayer();
        String command = event.getMessage().toLowerCase().substring(1);
        String[] parts = command.split(" ");
        String cmd = parts[0];
        
        if (!isLoggedIn(player.getUniqueId())) {
            // Proxy-switch commands are checked first, though both branches cancel in the same
            // way.
            if (isBungeeCommand(cmd, parts)) {
                event.setCancelled(true);
                player.sendMessage(colorize(config.getString("messages.not-logged-in")));
                return;
            }
            
            if (!isAuthCommand(cmd)) {
                event.setCancelled(true);
                player.sendMessage(colorize(config.getString("messages.not-logged-in")));
            }
        }
    }
    
    /**
     * Cancels console commands whose lowercased text starts with any of the listed words, such as
     * "send all lobby". It is a prefix test, so longer commands that begin with the same letters
     * are also cancelled. It runs whether or not the license flag is on.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerCommand(ServerCommandEvent event) {
        String command = event.getCommand().toLowerCase();
        
        if (command.startsWith("server") || command.startsWith("bungee") || 
            command.startsWith("connect") || command.startsWith("glist") || 
            command.startsWith("send") || command.startsWith("ip")) {
            getLogger().warning("Blocked potential BungeeCord command from console: " + command);
            event.setCancelled(true);
        }
    }
    
    /**
     * Exact names of proxy-switch commands; the caller has already lowercased them.
     */
    private boolean isBungeeCommand(String cmd, String[] parts) {
        return cmd.equals("server") || 
               cmd.equals("lobby") || 
               cmd.equals("hub") ||
               cmd.equals("bungee") ||
               cmd.equals("bungeecord") ||
               cmd.equals("connect") ||
               (parts.length > 1 && (parts[0].equals("server") || parts[0].equals("connect")));
    }
    
    /**
     * Reverts only horizontal movement: when X or Z changed, the player is sent back to the
     * previous position. Changes in Y alone and head turns pass, so falling and looking around
     * still work. Plugin teleports are let through through pendingTeleports.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-movement", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        if (pendingTeleports.containsKey(playerId)) {
            return;
        }
        
        if (!isLoggedIn(playerId)) {
            if (event.getFrom().getX() != event.getTo().getX() || 
                event.getFrom().getZ() != event.getTo().getZ()) {
                // Setting the destination to the start point keeps the player in place without a
                // separate teleport.
                event.setTo(event.getFrom());
            }
        }
    }
    
    /**
     * Cancels block breaking for logged-out players while protection.prevent-block-break is on,
     * the default.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-block-break", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Cancels block placing for logged-out players while protection.prevent-block-place is on, the
     * default.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-block-place", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Cancels clicks on blocks and air for logged-out players; the same setting also controls
     * onInventoryClick.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-interaction", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Fires on an asynchronous chat thread; isLoggedIn reads only the ConcurrentHashMap, which
     * fits that thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-chat", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(colorize(config.getString("messages.not-logged-in")));
        }
    }
    
    /**
     * Only players are shielded; damage to other entities passes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-damage", true)) {
            return;
        }
        
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            if (!isLoggedIn(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Cancelling a drop returns the item to the player's inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-item-drop", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Uses the older pickup event, which Bukkit still fires for players.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-item-pickup", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        if (!isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Shares protection.prevent-interaction with onPlayerInteract; only player clickers are
     * checked.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!pluginEnabled || !config.getBoolean("protection.prevent-interaction", true)) {
            return;
        }
        
        if (event.getWhoClicked() instanceof Player) {
            Player player = (Player) event.getWhoClicked();
            if (!isLoggedIn(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * No entry and an expiry that has passed both count as logged out.
     */
    private boolean isLoggedIn(UUID playerId) {
        PlayerAuthData data = playerData.get(playerId);
        return data != null && data.isValid();
    }
    
    /**
     * Exact lowercase names; both callers lowercase the command first. These are the commands a
     * logged-out player may run.
     */
    private boolean isAuthCommand(String cmd) {
        return cmd.equals("register") || 
               cmd.equals("login") || 
               cmd.equals("logout") ||
               cmd.equals("auth") ||
               cmd.equals("setemail") ||
               cmd.equals("resetpassword") ||
               cmd.equals("verifyotp") ||
               cmd.equals("sessions");
    }
    
    /**
     * Admits a player when the limit is off, when the IP has fewer than ip-limit.max-players
     * UUIDs, or when this UUID is already recorded there. Example: with max 3 and three UUIDs on
     * one IP, a fourth is refused while a rejoin of any of the three passes. An admitted player is
     * added to the bucket.
     */
    private boolean checkIPLimit(Player player) {
        if (!config.getBoolean("ip-limit.enabled", false)) {
            return true;
        }
        
        String ip = getPlayerIP(player);
        int maxPlayersPerIP = config.getInt("ip-limit.max-players", 3);
        
        // The inner HashSet is created on first use for an IP and shared by every player from it.
        Set<UUID> playersWithIP = ipToPlayers.computeIfAbsent(ip, k -> new HashSet<>());
        
        if (playersWithIP.size() >= maxPlayersPerIP && !playersWithIP.contains(player.getUniqueId())) {
            return false;
        }
        
        playersWithIP.add(player.getUniqueId());
        return true;
    }
    
    /**
     * Returns the textual address of the connection, or "unknown" when the address is missing or
     * reading it throws; every caller receives a non-null string.
     */
    private String getPlayerIP(Player player) {
        try {
            InetSocketAddress address = player.getAddress();
            return address != null ? address.getAddress().getHostAddress() : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }
    
    /**
     * Runs every 60 s off the main thread. Expired playerData entries are removed outright, which
     * isLoggedIn treats the same as expired, so the expiry-0 markers of waiting players go too.
     * The other three maps lose entries for players no longer online.
     */
    private void cleanupSessions() {
        long now = System.currentTimeMillis();
        

        // One clock reading is shared by every entry, so all are judged against the same instant.
        playerData.entrySet().removeIf(entry -> !entry.getValue().isValid(now));

        originalJoinLocations.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null);

        requiredAuthType.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null);

        pendingTeleports.entrySet().removeIf(entry -> Bukkit.getPlayer(entry.getKey()) == null);
    }
    
    /**
     * Turns & codes into colour codes, so "&aHi" becomes green text. A null message, such as an
     * absent config key, becomes an empty string.
     */
    private String colorize(String message) {
        return message == null ? "" : ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Suggests completions per command. For auth, the first argument is matched by
     * case-insensitive prefix against the subcommands, and the second offers online player names
     * for the subcommands that take one. The login hints are offered only to holders of
     * authplugin.admin, and console senders get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (!(sender instanceof Player)) {
            return completions;
        }
        
        Player player = (Player) sender;
        String cmd = command.getName().toLowerCase();
        
        switch (cmd) {
            case "auth":
                if (args.length == 1) {
                    List<String> suggestions = Arrays.asList(
                        "reload", 
                        "setLoginLocation", 
                        "setRegisterLocation", 
                        "clearLoginLocation", 
                        "clearRegisterLocation", 
                        "viewLocations", 
                        "forceregister", 
                        "resetlegacy", 
                        "localregister",
                        "stats",
                        "ipinfo",
                        "sessioninfo"
                    );
                    
                    for (String suggestion : suggestions) {
                        // Both sides are lowercased, so typing "setl" offers setLoginLocation.
                        if (suggestion.toLowerCase().startsWith(args[0].toLowerCase())) {
                            completions.add(suggestion);
                        }
                    }
                } else if (args.length == 2 && (args[0].equalsIgnoreCase("forceregister") || 
                                                args[0].equalsIgnoreCase("resetlegacy") || 
                                                args[0].equalsIgnoreCase("localregister") ||
                                                args[0].equalsIgnoreCase("ipinfo") ||
                                                args[0].equalsIgnoreCase("sessioninfo"))) {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(p.getName());
                        }
                    }
                }
                break;
                
            case "login":
                // The permission check applies to the hint list only; any player can still use
                // --session.
                if (args.length == 1 && player.hasPermission("authplugin.admin")) {
                    completions.add("<password>");
                    completions.add("--session");
                }
                break;
                
            case "register":
                if (args.length == 1) {
                    completions.add("<password>");
                }
                break;
                
            case "setemail":
                if (args.length == 1) {
                    completions.add("<email>");
                }
                break;
                
            case "resetpassword":

                break;
                
            case "verifyotp":
                if (args.length == 1) {
                    completions.add("<otp>");
                } else if (args.length == 2) {
                    completions.add("<new-password>");
                }
                break;
        }
        
        return completions;
    }
    
    /**
     * Shuts down the HTTP client's dispatcher and empties its connection pool, then detaches and
     * forgets every boss bar so none stay on screen.
     */
    @Override
    public void onDisable() {
        // Clean up resources
        if (httpClient != null) {
            httpClient.dispatcher().executorService().shutdown();
            httpClient.connectionPool().evictAll();
        }
        
        for (BossBar bar : playerBossBars.values()) {
            bar.removeAll();
        }
        playerBossBars.clear();
        
        getLogger().info("AdvanceAuth disabled");
    }
    
    /**
     * Immutable login record holding an absolute expiry in epoch milliseconds; a record counts as
     * valid strictly before that instant.
     */
    private static class PlayerAuthData {
        private final UUID playerId;
        private final long expiryTime;
        
        public PlayerAuthData(UUID playerId, long expiryTime) {
            this.playerId = playerId;
            this.expiryTime = expiryTime;
        }
        
        /**
         * Reads the clock on each call, so the same record turns invalid on its own once its time
         * passes.
         */
        public boolean isValid() {
            return isValid(System.currentTimeMillis());
        }
        
        /**
         * Strictly greater, so a record expiring exactly at currentTime is already invalid; the
         * overload lets cleanupSessions test every entry against one clock reading.
         */
        public boolean isValid(long currentTime) {
            return expiryTime > currentTime;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public long getExpiryTime() {
            return expiryTime;
        }
    }
}
