/*
 * Stores server settings, a hashed server password and per-player records in a YAML file inside
 * the given data folder, using one in-memory FileConfiguration loaded once at construction. Each
 * mutator changes that shared config and then calls save, so the whole file is rewritten after
 * every change, while getters read only memory. Player records sit under "players.<uuid>" and hold
 * failed-attempt counters, a lockout instant and per-IP session sections. Setting a new server
 * password also prunes player records and clears server-password session flags.
 */
package me.melsafen.securejoin.utils.db;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class DBManager {
    private final File file;
    private final FileConfiguration config;

    public DBManager(File dataFolder) {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        file = new File(dataFolder, "data.yml");
        // An empty file is created up front so loadConfiguration always reads an existing file,
        // which yields an empty config on first run.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // Construction aborts here, so no instance exists without a backing file.
                throw new RuntimeException("Could not create data.yml", e);
            }
        }

        config = YamlConfiguration.loadConfiguration(file);
    }

    /** Server configuration */
    public void setServerMaxAttempts(int maxAttempts) {
        config.set("server-max-attempts", maxAttempts);
        save();
    }

    public void setServerLockoutTime(int lockoutTime) {
        config.set("server-lockout-time", lockoutTime);
        save();
    }

    public int getServerMaxAttempts() {
        // Falls back to 5 attempts and a lockout value of 300 when the keys have never been set.
        return config.getInt("server-max-attempts", 5);
    }

    public int getServerLockoutTime() {
        return config.getInt("server-lockout-time", 300);
    }

    /** Server Password */
    public void setServerPassword(String passwordHash) {
        // A null hash only deletes the key, skipping the player cleanup below, and
        // hasServerPassword then returns false.
        if (passwordHash == null) {
            config.set("server-password", null);
            save();
            return;
        }

        config.set("server-password", passwordHash);

        if (config.contains("players")) {
            ConfigurationSection players = config.getConfigurationSection("players");

            for (String uuid : players.getKeys(false)) {
                ConfigurationSection playerData = players.getConfigurationSection(uuid);
                if (playerData == null) continue;

                boolean hasUserPassword = playerData.isSet("user-password");
                if (!hasUserPassword) {
                    // Players with no user password are deleted outright, so their sessions and
                    // counters go with them.
                    players.set(uuid, null);
                    continue;
                }

                if (playerData.isSet("sessions")) {
                    ConfigurationSection sessions = playerData.getConfigurationSection("sessions");
                    // Iterates over a copy of the key set because the loop removes IP sections
                    // while walking it.
                    for (String ip : new HashSet<>(sessions.getKeys(false))) {
                        ConfigurationSection ipSection = sessions.getConfigurationSection(ip);
                        if (ipSection == null) continue;

                        boolean hadServerPassword = ipSection.isSet("serverPassword");
                        // Example: an IP section holding only serverPassword is deleted; one
                        // holding serverPassword and userPassword keeps userPassword.
                        boolean hadOnlyServerPassword = hadServerPassword && ipSection.getKeys(false).size() == 1;

                        if (hadOnlyServerPassword) {
                            // If no other keys left (i.e. no user-password either), remove IP section
                            sessions.set(ip, null);
                        } else {
                            // Keep IP section if other keys exist, remove only serverPassword field
                            ipSection.set("serverPassword", null);
                        }
                    }
                    // If no IPs left, remove sessions
                    if (sessions.getKeys(false).isEmpty()) {
                        playerData.set("sessions", null);
                    }
                }

                // Always reset these
                playerData.set("failed-attempts", null);
                playerData.set("last-failed", null);
                playerData.set("lockout-until", null);
            }
        }

        save();
    }

    public String getServerPasswordHash() {
        return config.getString("server-password");
    }

    public boolean hasServerPassword() {
        // Tests key presence, not value, so only a null passed to setServerPassword makes this
        // false.
        return config.contains("server-password");
    }

    /** Player data */
    public ConfigurationSection getPlayerConfig(UUID uuid) {
        // Missing sections are created and saved right away, so a lookup for an unknown player
        // writes an empty record and hasPlayerData turns true.
        if (!config.contains("players")) {
            config.createSection("players");
            save();
        }

        if (!config.contains("players." + uuid)) {
            config.createSection("players." + uuid);
            save();
        }

        return config.getConfigurationSection("players." + uuid);
    }

    public void setPlayerData(UUID uuid, String key, Object value) {
        config.set(path(uuid, key), value);
        save();
    }

    /**
     * Only top-level keys of the given section are copied; keys already stored but absent from it
     * are left in place.
     */
    public void setPlayerData(UUID uuid, ConfigurationSection section) {
        for (String key : section.getKeys(false)) {
            config.set(path(uuid, key), section.get(key));
        }
        save();
    }

    public void invalidateRememberedUserPasswords(UUID uuid) {
        // Goes through getPlayerConfig, so an unknown player gains an empty record even when
        // nothing is cleared.
        ConfigurationSection playerData = getPlayerConfig(uuid);

        if (playerData.isSet("sessions")) {
            ConfigurationSection sessions = playerData.getConfigurationSection("sessions");
            if (sessions != null) {
                for (String ip : new HashSet<>(sessions.getKeys(false))) {
                    ConfigurationSection sessionData = sessions.getConfigurationSection(ip);
                    if (sessionData != null) {
                        // Do NOT remove entire IP section
                        sessionData.set("userPassword", null);
                    }
                }
            }
        }
        save();
    }


    public boolean hasPlayerData(UUID uuid) {
        return config.contains("players." + uuid);
    }

    /** Failed attempts */
    public int getFailedAttempts(UUID uuid) {
        // A player with no record or no counter reads as 0 attempts.
        return config.getInt(path(uuid, "failed-attempts"), 0);
    }

    public void incrementFailedAttempts(UUID uuid) {
        // Example: stored 2 becomes 3, and last-failed gets the current time in ISO-8601 form from
        // Instant.toString.
        int attempts = getFailedAttempts(uuid) + 1;
        config.set(path(uuid, "failed-attempts"), attempts);
        config.set(path(uuid, "last-failed"), Instant.now().toString());
        save();
    }

    public void resetFailedAttempts(UUID uuid) {
        // The counter is stored as 0 rather than removed, while the timestamps are removed.
        config.set(path(uuid, "failed-attempts"), 0);
        config.set(path(uuid, "last-failed"), null);
        config.set(path(uuid, "lockout-until"), null);
        save();
    }

    /** Lockouts */
    public void setLockoutUntil(UUID uuid, Instant until) {
        // The until argument must be non-null; its ISO-8601 text is what getLockoutUntil parses
        // back with Instant.parse.
        config.set(path(uuid, "lockout-until"), until.toString());
        save();
    }

    public Instant getLockoutUntil(UUID uuid) {
        String str = config.getString(path(uuid, "lockout-until"));
        // A missing key and an unparseable value both come back as null.
        if (str == null) return null;
        try {
            return Instant.parse(str);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Utility */
    private String path(UUID uuid, String key) {
        // Builds the dotted YAML path from the UUID's string form, e.g.
        // players.<uuid>.failed-attempts.
        return "players." + uuid + "." + key;
    }

    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            // Write failures are only printed, so the in-memory state can run ahead of the file
            // without the caller knowing.
            e.printStackTrace();
        }
    }
}
