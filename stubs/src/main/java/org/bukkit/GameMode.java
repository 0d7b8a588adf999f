// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
