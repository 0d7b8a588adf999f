// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    /**
     * Each new Server overwrites this; Spigot's Bukkit.setServer throws if a server is already
     * set.
     */
    static Server server;

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server.getOfflinePlayers();
    }
}
