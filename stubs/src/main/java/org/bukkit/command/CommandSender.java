// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
