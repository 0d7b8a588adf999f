/*
 * Handles /setuserpassword: any player, with no permission check, gets the dialog for setting or
 * removing their own password, while a non-player sender is refused with a red message and then
 * the usage line.
 */
package me.melsafen.securejoin.commands;

import me.melsafen.securejoin.dialogs.SetUserPasswordDialog;
import me.melsafen.securejoin.utils.AbstractCommand;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetUserPasswordCommand extends AbstractCommand {

    public SetUserPasswordCommand() {
        super("setuserpassword", "/setuserpassword", "Set or remove your own password");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return false;
        }

        // Setting or removing happens in the dialog's buttons, not here.
        SetUserPasswordDialog.open(player);
        return true;
    }
}
