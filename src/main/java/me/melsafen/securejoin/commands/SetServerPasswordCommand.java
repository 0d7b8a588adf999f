/*
 * Handles /setserverpassword by opening the dialog for setting or removing the server password.
 * The player must hold securejoin.setserverpassword. Console senders and players without that
 * permission get a red refusal instead.
 */
package me.melsafen.securejoin.commands;

import me.melsafen.securejoin.dialogs.SetServerPasswordDialog;
import me.melsafen.securejoin.utils.AbstractCommand;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetServerPasswordCommand extends AbstractCommand {

    public SetServerPasswordCommand() {
        super("setserverpassword", "/setserverpassword", "Set or remove the server password");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            // Returning false makes the server also show the usage line after the refusal, as
            // happens for the console.
            return false;
        }

        if (!player.hasPermission("securejoin.setserverpassword")) {
            player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return false;
        }

        // The dialog does the rest of the work. Returning true keeps the usage line from being
        // shown.
        SetServerPasswordDialog.open(player);
        return true;
    }
}
