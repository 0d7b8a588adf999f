// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.entity;

import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;
import net.md_5.bungee.api.dialog.input.BooleanInput;
import net.md_5.bungee.api.dialog.input.DialogInput;
import net.md_5.bungee.api.dialog.input.NumberRangeInput;
import net.md_5.bungee.api.dialog.input.TextInput;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCustomClickEvent;
import org.bukkit.plugin.Plugin;

/** A player who has joined since the start; the stand-in plays their game client too. Each call prints a line. */
public class Player implements Entity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private InetSocketAddress address;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Dialog dialog;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // The offline-mode UUID, made from the name, so a returning player keeps it.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A new connection: the client has no dialog open yet. */
    public void connect(InetSocketAddress address) {
        this.address = address;
        this.dialog = null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public Server getServer() {
        return server;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        print("game mode " + gameMode);
    }

    @Override
    public void sendMessage(String message) {
        print("message: " + message);
    }

    /** Permissions that plugin.yml does not declare are granted to ops only. */
    @Override
    public boolean hasPermission(String permission) {
        // The permission name is ignored, so permissions that plugin.yml does declare also follow
        // op status here, unlike Spigot.
        return server.isOp(this);
    }

    public void kickPlayer(String reason) {
        print("kicked: " + reason);
        server.leave(this);
    }

    public void hidePlayer(Plugin plugin, Player player) {
        // This only prints a line and changes nothing either player sees, unlike Spigot, which
        // removes the player from this one's view.
        player.print("hidden from " + name);
    }

    public void showPlayer(Plugin plugin, Player player) {
        player.print("shown to " + name);
    }

    public void showDialog(Dialog dialog) {
        this.dialog = dialog;
        // Each body is cast to PlainMessageBody, so a dialog with any other body type throws here,
        // while Spigot shows it.
        print("dialog " + dialog.getBase().title().toPlainText() + " "
                + dialog.getBase().body().stream().map(body -> ((PlainMessageBody) body).contents().toPlainText()).toList()
                + " inputs " + inputs().stream().map(DialogInput::key).toList() + " buttons " + buttons());
    }

    public void clearDialog() {
        dialog = null;
        print("dialog closed");
    }

    /** The client presses a button of the open dialog and sends every input of it, typed or left at its default. */
    public void click(String id, Map<String, String> typed) {
        if (!buttons().contains(id)) {
            print("no button " + id + " open");
            return;
        }
        JsonObject data = new JsonObject();
        for (DialogInput input : inputs()) {
            String value = typed.get(input.key());
            if (input instanceof BooleanInput bool) {
                boolean on = value != null ? value.equals("1") || value.equals("true") : Boolean.TRUE.equals(bool.initial());
                data.addProperty(input.key(), on ? 1 : 0);
            } else if (input instanceof NumberRangeInput number) {
                data.addProperty(input.key(), value != null ? Float.valueOf(value) : number.initial());
            } else {
                data.addProperty(input.key(), value != null ? value : Objects.requireNonNullElse(((TextInput) input).initial(), ""));
            }
        }
        server.getPluginManager().callEvent(new PlayerCustomClickEvent(this, new NamespacedKey("minecraft", id), data));
    }

    private List<DialogInput> inputs() {
        return dialog == null || dialog.getBase().inputs() == null ? List.of() : dialog.getBase().inputs();
    }

    private List<String> buttons() {
        if (!(dialog instanceof MultiActionDialog multi)) return List.of();
        return multi.actions().stream().map(button -> ((CustomClickAction) button.action()).id()).toList();
    }

    private void print(String line) {
        server.print("[" + name + "] " + line);
    }
}
