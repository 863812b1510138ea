// Stand-in for a Paper server: loads the plugin that plugin.yml names, registers the stand-in economy, and takes
// console lines from standard input (join, op, money, tab, player and console commands, stop).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager, BukkitScheduler, ServicesManager {
    private final File folder;
    private final PrintStream out;
    private final StandInEconomy economy;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { out.println("[console] " + message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        economy = new StandInEconomy(out);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.start(!Arrays.asList(args).contains("no-economy"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) if (!server.line(line)) return;
        server.stop();
    }

    /** Loads the plugin as a real server does: plugin.yml's main class, name, commands and permissions. */
    @SuppressWarnings("unchecked")
    public void start(boolean withEconomy) throws Exception {
        Bukkit.setServer(this);
        if (withEconomy) services.put(Economy.class, economy);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) commands.put(command, new PluginCommand(command, plugin));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, properties) -> permissionDefaults.put(permission, String.valueOf(properties.get("default"))));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(new File(folder, "plugins/" + name), logger, commands);
        plugin.onEnable();
        tick();
    }

    public void stop() { plugin.onDisable(); }

    public JavaPlugin getPlugin() { return plugin; }

    /** Runs one console line, then the tasks due on the next tick; returns false once the server stops. */
    public boolean line(String line) throws Exception {
        String[] words = line.trim().split(" ");
        int colon = line.indexOf(": /");
        StandInPlayer typing = colon > 0 ? players.get(line.substring(0, colon).toLowerCase(Locale.ROOT)) : null;
        if (words[0].equals("stop")) { stop(); return false; }
        if (words[0].equals("join")) {
            StandInPlayer player = new StandInPlayer(words[1], offlineId(words[1]));
            players.put(words[1].toLowerCase(Locale.ROOT), player);
            callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("op")) ops.add(offlineId(words[1]));
        else if (words[0].equals("money")) {
            OfflinePlayer player = getOfflinePlayer(words[1]);
            if (words.length > 2) economy.setBalance(player, Double.parseDouble(words[2]));
            out.println("[money] " + words[1] + " has " + economy.getBalance(player));
        } else if (words[0].equals("tab")) {
            String[] parts = line.split(" ", 3)[2].substring(1).split(" ", -1);
            PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
            out.println("[tab] " + (command == null ? List.of() : command.tabComplete(players.get(words[1].toLowerCase(Locale.ROOT)), parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
        } else if (line.startsWith("/")) dispatch(console, line.substring(1));
        else if (typing != null) dispatch(typing, line.substring(colon + 3));
        else if (!line.isBlank()) out.println("Unknown line (is the player online?): " + line);
        tick();
        return true;
    }

    /**
     * Tasks from runTask run here, after a whole console line or after onEnable, not on a timed
     * tick as on Paper; tasks they queue wait for the next line.
     */
    private void tick() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }

    private void callEvent(Object event) throws Exception {
        for (Listener listener : listeners) {
            // Only public methods are found, so a non-public @EventHandler method is never called,
            // whereas Bukkit also scans declared methods; listeners run in registration order with
            // no priorities.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            }
        }
    }

    /**
     * Always the offline-mode UUID from the name, with no profile lookup such as an online-mode
     * server makes.
     */
    private static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** A command that plugin.yml declares goes to the plugin; any other is printed, as a real server would run it. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Aliases from plugin.yml are never registered, so only a command's own name reaches the
        // plugin.
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) { out.println("[server] " + commandLine); return true; }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public ConsoleCommandSender getConsole() { return console; }
    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null ? player : new StandInPlayer(name, offlineId(name));
    }

    /** A player the server has never seen has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) if (player.getUniqueId().equals(id)) return player;
        return new StandInPlayer(null, id);
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { tasks.add(task); return new BukkitTask() {}; }
    @Override public Collection<Class<?>> getKnownServices() { return new ArrayList<>(services.keySet()); }

    @Override public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        return services.containsKey(service) ? List.of(new RegisteredServiceProvider<>(service.cast(services.get(service)))) : List.of();
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID id;

        StandInPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public void sendMessage(String message) { out.println("[" + name + "] " + message); }

        /** As plugin.yml declares it; a permission that it does not declare is for operators only. */
        @Override public boolean hasPermission(String permission) {
            boolean op = ops.contains(id);
            // Only true, false and the exact text "not op" are recognized; Bukkit also reads forms
            // such as notop or !op as not-op, which fall to op-only here.
            return switch (permissionDefaults.getOrDefault(permission, "op")) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }
    }
}
