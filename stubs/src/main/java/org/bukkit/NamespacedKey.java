// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit;

/**
 * No validation here, unlike Spigot, whose constructor rejects invalid characters.
 */
public record NamespacedKey(String namespace, String key) {
    public String getKey() {
        return key;
    }
}
