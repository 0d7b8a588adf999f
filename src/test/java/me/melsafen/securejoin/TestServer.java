package me.melsafen.securejoin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The stand-in server in a folder, with the plugin loaded from the build's classes as the server loads a jar. */
class TestServer {
    final Server server;
    private final File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    TestServer(File folder) throws Exception {
        this.folder = folder;
        server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Tests need the plugin compiled to target/classes, with its plugin.yml, before they run.
        server.load(new File("target/classes"));
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        // Clears earlier output so each call returns only what its own lines printed.
        out.reset();
        for (String line : lines) {
            server.command(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A server with alice as op, who has set the server password "pw". */
    static TestServer withServerPassword(File folder, int maxAttempts, int lockoutTime) throws Exception {
        TestServer server = new TestServer(folder);
        server.run("join alice 127.0.0.1", "op alice", "cmd alice setserverpassword",
                "click alice set_server_password_set password=pw confirm_password=pw max_attempts=" + maxAttempts + " lockout_time=" + lockoutTime);
        return server;
    }

    /** The player's section of data.yml, read back from disk. */
    ConfigurationSection player(String name) {
        // This must match the UUIDs that players get on join, or the section comes back null.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return data().getConfigurationSection("players." + uuid);
    }

    YamlConfiguration data() {
        // Read fresh from disk on each call, so it sees only what the plugin has saved.
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/SecureJoin/data.yml"));
    }
}
