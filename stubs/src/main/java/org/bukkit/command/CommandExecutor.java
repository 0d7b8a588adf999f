// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
