// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.event.player;

import com.google.gson.JsonElement;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

/** A dialog button with a custom action was pressed: its id, and the dialog's input values. */
public class PlayerCustomClickEvent extends PlayerEvent {
    private final NamespacedKey id;
    private final JsonElement data;

    public PlayerCustomClickEvent(Player player, NamespacedKey id, JsonElement data) {
        super(player);
        this.id = id;
        this.data = data;
    }

    public NamespacedKey getId() {
        return id;
    }

    public JsonElement getData() {
        return data;
    }
}
