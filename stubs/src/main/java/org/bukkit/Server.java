// Stand-in for the Minecraft server, which can't be had here: loads a plugin as Spigot does and reads
// the console lines that README lists, playing the players' part.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] message: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server whose folder holds plugins/&lt;name&gt;/, printing to out. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server silently replaces the static one, whereas Bukkit's setServer throws once
        // a server is already set.
        Bukkit.server = this;
    }

    /** java -jar server.jar PLUGIN.jar: the current folder is the server's; console lines come on standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.command(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        server.stop();
    }

    /** Loads a plugin jar, or a classes folder, as its plugin.yml says, and enables it. */
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put(name.toString(), new PluginCommand()));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")));
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** One console line: join, quit, op, cmd, click, move, interact, damage, target, chat (see README). */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], words[2]);
            // quit only drops the player from the online map and fires no PlayerQuitEvent, unlike
            // Spigot.
            case "quit" -> online.remove(words[1]);
            case "op" -> operators.add(words[1]);
            case "cmd" -> {
                if (!words[1].equals("console")) {
                    Event preprocess = new PlayerCommandPreprocessEvent(online.get(words[1]));
                    pluginManager.callEvent(preprocess);
                    if (preprocess.isCancelled()) {
                        print("[" + words[1] + "] command cancelled");
                        return;
                    }
                }
                commands.get(words[2]).execute(words[1].equals("console") ? console : online.get(words[1]),
                        words[2], Arrays.copyOfRange(words, 3, words.length));
            }
            case "click" -> {
                Map<String, String> typed = new HashMap<>();
                for (String pair : Arrays.copyOfRange(words, 3, words.length)) {
                    String[] keyValue = pair.split("=", 2);
                    typed.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
                online.get(words[1]).click(words[2], typed);
            }
            case "move", "interact", "damage", "target", "chat" -> {
                Player player = online.get(words[1]);
                Event event = switch (words[0]) {
                    case "move" -> new PlayerMoveEvent(player);
                    case "interact" -> new PlayerInteractEvent(player);
                    case "damage" -> new EntityDamageEvent(player);
                    case "chat" -> new AsyncPlayerChatEvent(player);
                    default -> new EntityTargetEvent(player);
                };
                pluginManager.callEvent(event);
                print("[" + words[1] + "] " + words[0] + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            default -> print("unknown console command: " + words[0]);
        }
    }

    private void join(String name, String ip) {
        Player player = players.getOrDefault(name, new Player(this, name));
        // The pre-login event runs here on the calling thread, whereas Spigot fires
        // AsyncPlayerPreLoginEvent off the main thread.
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(player.getUniqueId());
        pluginManager.callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + "] refused: " + preLogin.getKickMessage());
            return;
        }
        players.put(name, player);
        online.put(name, player);
        player.connect(new InetSocketAddress(ip, 25565));
        PlayerJoinEvent join = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null) {
            broadcastMessage(join.getJoinMessage());
        }
    }

    public void leave(Player player) {
        online.values().remove(player);
    }

    public boolean isOp(Player player) {
        return operators.contains(player.getName());
    }

    /** Prints a line, without colour codes or line breaks. */
    public void print(String line) {
        out.println(line.replaceAll("\u00a7.", "").replace('\n', ' '));
    }

    /**
     * Reaches only online players and returns nothing. Spigot's broadcastMessage also sends to the
     * console and returns the number of recipients.
     */
    public void broadcastMessage(String message) {
        online.keySet().forEach(name -> print("[" + name + "] broadcast: " + message));
    }

    /**
     * A copy taken now, where Spigot returns a view of the live online list.
     */
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    /**
     * Only players who joined this Server object, held in memory. Spigot lists every player with
     * saved data.
     */
    public OfflinePlayer[] getOfflinePlayers() {
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }
}
