/*
 * Hashes and checks passwords with jBCrypt and decides which passwords a joining player still has
 * to enter. `getRequiresPassword` first checks for an active lockout. It then combines whether the
 * server and the player have passwords with the session record stored in the player's config for
 * their current IP address.
 */
package me.melsafen.securejoin.utils;

import java.time.Instant;
import java.util.UUID;

import me.melsafen.securejoin.SecureJoin;
import me.melsafen.securejoin.utils.db.DBManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.mindrot.jbcrypt.BCrypt;

public class PasswordUtils {
    public static String hashPassword(String password) {
        // Cost factor 12 means 2^12 key-expansion rounds. The salt is embedded in the returned
        // string, so `checkPassword` needs only that string.
        return BCrypt.hashpw(password, BCrypt.gensalt(12));
    }

    public static boolean checkPassword(String password, String hashed) {
        return BCrypt.checkpw(password, hashed);
    }

    public enum PasswordRequirements {
        NONE,
        SERVER,
        USER,
        BOTH,
        BLOCKED
    }

    public static PasswordRequirements getRequiresPassword(Player player) {
        DBManager db = SecureJoin.getDb();
        UUID uuid = player.getUniqueId();

        Instant lockoutUntil = db.getLockoutUntil(uuid);
        int lockoutTime = db.getServerLockoutTime();
        // BLOCKED needs all of the following: a lockout time above zero, a server password, and a
        // stored lockout end still in the future. With lockout time 0, a stored end time is
        // ignored.
        if (lockoutTime > 0 && db.hasServerPassword() && lockoutUntil != null && Instant.now().isBefore(lockoutUntil)) {
            return PasswordRequirements.BLOCKED;
        }

        boolean serverHasPassword = db.hasServerPassword();
        boolean userHasPassword = db.getPlayerConfig(uuid).isSet("user-password");

        String ip = player.getAddress().getAddress().getHostAddress().replace(".", "_");
        ConfigurationSection data = db.getPlayerConfig(uuid);
        ConfigurationSection sessionData = data.getConfigurationSection("sessions." + ip);

        boolean serverValid = false;
        boolean userValid = false;

        // A password counts as already entered only when its session entry equals "valid", and
        // with no session section for this IP both stay invalid.
        if (sessionData != null) {
            if (serverHasPassword && sessionData.isSet("serverPassword")) {
                serverValid = "valid".equals(sessionData.getString("serverPassword"));
            }

            if (userHasPassword && sessionData.isSet("userPassword")) {
                userValid = "valid".equals(sessionData.getString("userPassword"));
            }
        }

        boolean requiresServer = serverHasPassword && !serverValid;
        boolean requiresUser = userHasPassword && !userValid;

        // A true "user-password-reset" flag drops the user requirement even when a user password
        // is set.
        if (data.getBoolean("user-password-reset", false)) {
            requiresUser = false;
        }

        // Example: the server password is set with no valid session, and the user password has a
        // "valid" entry, so `requiresServer` is true and `requiresUser` false, giving SERVER.
        if (requiresServer && requiresUser) return PasswordRequirements.BOTH;
        if (requiresServer) return PasswordRequirements.SERVER;
        if (requiresUser) return PasswordRequirements.USER;
        return PasswordRequirements.NONE;
    }

}
