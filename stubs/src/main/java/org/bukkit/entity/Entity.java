// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.entity;

public interface Entity {
}
