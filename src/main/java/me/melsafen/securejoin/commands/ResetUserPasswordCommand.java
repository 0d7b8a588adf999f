/*
 * Handles the admin command that forces a player to choose a new password. It requires a player
 * sender with the permission, finds the named player among all players the server knows, and asks
 * for confirmation in a dialog. Only on confirm does it clear the stored hash, set the
 * "user-password-reset" flag and call invalidateRememberedUserPasswords for that player.
 * ServerPasswordDialog reads that flag at the target's next join or login and opens
 * ResetUserPasswordDialog.
 */
package me.melsafen.securejoin.commands;

import java.util.Arrays;
import java.util.UUID;

import me.melsafen.securejoin.SecureJoin;
import me.melsafen.securejoin.utils.AbstractCommand;
import me.melsafen.securejoin.utils.DialogUtils;
import me.melsafen.securejoin.utils.db.DBManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ResetUserPasswordCommand extends AbstractCommand {

    public ResetUserPasswordCommand() {
        super("resetuserpassword", "/resetuserpassword <player>", "Reset a user's password");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return false;
        }

        if (!player.hasPermission("securejoin.resetuserpassword")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return false;
        }

        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /resetuserpassword <player>");
            return false;
        }

        String targetPlayerName = args[0];
        OfflinePlayer[] players = Bukkit.getOfflinePlayers();
        // The name matches case-insensitively and the first hit wins; getName may be null for a
        // player whose name is not known, and equalsIgnoreCase(null) is false, so such entries
        // never match.
        OfflinePlayer targetPlayer = Arrays.stream(players)
                .filter(p -> targetPlayerName.equalsIgnoreCase(p.getName()))
                .findFirst()
                .orElse(null);
        if (targetPlayer == null) {
            player.sendMessage(ChatColor.RED + "Player not found: " + targetPlayerName);
            return false;
        }

        // The reset itself runs only inside the confirm callback, so returning true below means
        // the dialog was shown, not that the password was reset.
        DialogUtils.showConfirmation(
                player,
                "Are you sure you want to reset the password for " + targetPlayer.getName() + "?\n" +
                        "They will be prompted to set a new password on their next login.",
                () -> {
                    UUID targetUUID = targetPlayer.getUniqueId();
                    DBManager db = SecureJoin.getDb();
                    ConfigurationSection playerConfig = db.getPlayerConfig(targetUUID);
                    // The hash is cleared and the flag set in the same section, which is then
                    // written back whole in one setPlayerData call.
                    playerConfig.set("user-password", null);
                    playerConfig.set("user-password-reset", true);
                    db.setPlayerData(targetUUID, playerConfig);
                    db.invalidateRememberedUserPasswords(targetUUID);
                },
                () -> {
                    DialogUtils.showNotice(player, "Password reset cancelled.");
                });


        return true;
    }
}
