// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
