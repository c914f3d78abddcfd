// Stand-in for the Paper server (the host; see README.md): does the host's part for Minemories' calls.
package dev.velvevia.minemories.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server: plugins under root/plugins, worlds, players, maps, recipes, commands and plugin
 * channels. The caller sets up worlds and players and plays the clients' part; the thread that
 * calls tick() is the main thread.
 */
public final class StubServer implements Server, Messenger {
    private final File root;
    private final StubScheduler scheduler = new StubScheduler(this);
    private final StubPluginManager pluginManager;
    private final Map<String, StubWorld> worlds = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> known = new ConcurrentHashMap<>();
    private final Map<Integer, StubMapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final Map<NamespacedKey, Recipe> recipes = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Console console = new Console();

    public StubServer(File root) {
        this.root = root;
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { log(record.getLevel(), "[" + record.getLoggerName() + "] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        this.pluginManager = new StubPluginManager(this, new JavaPluginLoader(this, handler));
        Bukkit.setServer(this);
    }

    // ----- The host's own side: what a run (the start or a test) calls. -----

    public File getPluginsFolder() { return new File(root, "plugins"); }

    /** Every line logged so far, by the server and its plugins, colour codes kept. */
    public List<String> getLog() { return List.copyOf(log); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public JavaPlugin loadPlugin(File source) throws Exception { return pluginManager.load(source); }

    /** Loads every plugin jar of the plugins folder. */
    public void loadPlugins() throws Exception {
        File[] jars = getPluginsFolder().listFiles((folder, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) pluginManager.load(jar);
    }

    public void enablePlugins() { pluginManager.enableAll(); }

    public void disablePlugins() { pluginManager.disableAll(); }

    public StubWorld createWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new StubWorld(this, key));
    }

    /**
     * A client connects: a new player appears at the first world's spawn, a returning one where
     * they left. The channels are those the client listens on (its mods').
     */
    public StubPlayer join(String name, String... channels) {
        StubPlayer player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StubPlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
        if (player.isOnline()) return player;
        World spawn = worlds.values().stream().findFirst().orElseThrow(() -> new IllegalStateException("No world"));
        player.connect(new Location(spawn, 0.5, 64, 0.5), Set.of(channels));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StubPlayer player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.disconnect();
    }

    /** Runs a command line as the console and returns what the console was told. */
    public List<String> dispatch(String line) {
        int before = console.messages.size();
        dispatchCommand(console, line);
        return List.copyOf(console.messages.subList(before, console.messages.size()));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick() { scheduler.tick(); }

    /** Ticks until the condition holds, for at most 30 seconds. */
    public void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("The server did not get there in 30 s");
            tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(interrupted);
            }
        }
    }

    /** Disables the plugins and waits for asynchronous tasks. */
    public void shutdown() {
        disablePlugins();
        scheduler.shutdown();
    }

    void log(Level level, String message) {
        log.add(message);
        System.out.println("[" + level.getName() + "] " + message.replaceAll("§.", ""));
    }

    void registerCommand(PluginCommand command) { commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command); }

    boolean permissionDefault(String permission, boolean op) { return pluginManager.permissionDefault(permission, op); }

    /** What the server drops of a plugin once it is disabled: its tasks and its channels. */
    void forget(Plugin plugin) {
        scheduler.cancelTasks(plugin);
        unregisterIncomingPluginChannel(plugin);
        unregisterOutgoingPluginChannel(plugin);
    }

    // ----- Server -----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return known.values().stream().filter(StubPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return known.values().stream().filter(player -> player.isOnline() && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StubPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** Players who have joined this server at least once. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    @Override
    public World getWorld(UUID id) {
        return worlds.values().stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public MapView createMap(World world) {
        StubMapView map = new StubMapView(nextMapId.getAndIncrement(), world);
        maps.put(map.getId(), map);
        return map;
    }

    @Override
    public MapView getMap(int id) { return maps.get(id); }

    @Override
    public boolean addRecipe(Recipe recipe) {
        // Only shaped recipes are kept, and any other kind of recipe gives false, while Bukkit's
        // addRecipe also accepts other kinds, such as shapeless and furnace recipes.
        return recipe instanceof ShapedRecipe shaped && recipes.putIfAbsent(shaped.getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    @Override
    public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public Messenger getMessenger() { return this; }

    // ----- Messenger -----

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Any channel name is accepted here, whereas Bukkit's messenger throws on a reserved or
        // badly formed channel.
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Like incoming channels, any name is taken without the checks that Bukkit's messenger
        // makes.
        outgoing.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(registration -> registration.getPlugin() == plugin); }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration registration : incoming) {
            if (registration.getChannel().equals(channel)) registration.getListener().onPluginMessageReceived(channel, source, message);
        }
    }

    /** The console has every permission; what it is told goes to the log. */
    private final class Console implements ConsoleCommandSender {
        private final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            log(Level.INFO, message);
        }

        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
    }
}
