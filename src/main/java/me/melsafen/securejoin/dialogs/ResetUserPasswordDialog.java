/*
 * Shows a dialog that cannot be escaped, telling a player whose password was reset to set a new
 * one or remove it, and handles its two buttons. open shows the dialog and stores a completion
 * callback per player. The click handler answers only players with a stored callback: it saves the
 * hashed new password, or deletes it after a confirmation, then removes and runs the callback and
 * clears the reset flag. ServerPasswordDialog supplies the callback that finishes the player's
 * join.
 */
package me.melsafen.securejoin.dialogs;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import me.melsafen.securejoin.SecureJoin;
import me.melsafen.securejoin.utils.DialogUtils;
import me.melsafen.securejoin.utils.PasswordUtils;
import me.melsafen.securejoin.utils.db.DBManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.dialog.DialogBase;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.action.ActionButton;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;
import net.md_5.bungee.api.dialog.input.TextInput;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCustomClickEvent;

public class ResetUserPasswordDialog implements Listener {

    /**
     * Keyed by player UUID; an entry both marks that a reset is pending for that player and holds
     * what to run when it ends. It is static so the listener instance registered in SecureJoin
     * sees what the static open stored.
     */
    private static HashMap<UUID, Runnable> onFinishCallbacks = new HashMap<>();

    public static void open(Player player, Runnable onFinish) {
        player.showDialog(createDialog(player));
        // A null onFinish stores nothing, so the reopen from the cancel path keeps the callback
        // already stored; a player who never had one stays ignored by clickEvent.
        if (onFinish != null) {
            onFinishCallbacks.put(player.getUniqueId(), onFinish);
        }
    }

    private static Dialog createDialog(Player player) {
        return createDialog(player, false);
    }
    /**
     * When passwordsMustMatchShown is true, the third body line carries the red mismatch notice;
     * otherwise it is an empty string, so the body always has three lines.
     */
    private static Dialog createDialog(Player player, boolean passwordsMustMatchShown) {
        List<ActionButton> actions = new ArrayList<>();

        actions.add(new ActionButton(
                new ComponentBuilder("Set Password").color(ChatColor.GREEN).bold(true).build(),
                new CustomClickAction("reset_user_password_set")
        ).width(120));

        actions.add(new ActionButton(
                new ComponentBuilder("Remove Password").color(ChatColor.RED).bold(true).build(),
                new CustomClickAction("reset_user_password_remove")
        ).width(120));

        // No escape and AfterAction NONE keep the dialog up after a click, so clickEvent decides
        // when it closes; the buttons sit two to a row.
        return new MultiActionDialog(
                new DialogBase(
                    new ComponentBuilder("SecureJoin").color(ChatColor.GOLD).build()
                )
                        .canCloseWithEscape(false)
                        .afterAction(DialogBase.AfterAction.NONE)
                        .pause(false)
                        .body(List.of(
                                new PlainMessageBody(new ComponentBuilder("Your password has been reset by an administrator.").color(ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder("Set a new password to secure your account.").color(ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder(passwordsMustMatchShown ? "The password and confirmation do not match. Please try again." : "").color(ChatColor.RED).bold(true).build())
                        ))
                        .inputs(
                                Arrays.asList(
                                        new TextInput(
                                                "password",
                                                new ComponentBuilder("New Password").color(ChatColor.YELLOW).build()
                                        ),
                                        new TextInput(
                                                "confirm_password",
                                                new ComponentBuilder("Confirm New Password").color(ChatColor.YELLOW).build()
                                        )
                                )
                        ),

                actions,
                2,
                null
        );
    }

    @EventHandler
    public void clickEvent(PlayerCustomClickEvent event) {
        String id = event.getId().getKey();

        // Every registered listener gets every custom click, so ids are namespaced; for example
        // "reset_user_password_set" becomes "set" after the replace below.
        if (!id.startsWith("reset_user_password_")) return;

        id = id.replace("reset_user_password_", "");
        Player player = event.getPlayer();
        // Only a reset that the login has opened may be answered
        if (!onFinishCallbacks.containsKey(player.getUniqueId())) return;

        DBManager db = SecureJoin.getDb();

        switch (id) {
            case "set" -> {
                JsonElement eventData = event.getData();
                // Values are read by the TextInput keys "password" and "confirm_password" that
                // createDialog defines.
                String password = eventData.getAsJsonObject().get("password").getAsString();
                String confirmPassword = eventData.getAsJsonObject().get("confirm_password").getAsString();

                // On a mismatch nothing is saved and the callback stays stored; the same dialog is
                // shown again with the notice line filled.
                if (!password.equals(confirmPassword)) {
                    player.showDialog(createDialog(player, true));
                    return;
                }

                // Only the hash from PasswordUtils is stored, never the typed text.
                db.setPlayerData(player.getUniqueId(), "user-password", PasswordUtils.hashPassword(password));
                player.clearDialog();
                // remove both fetches and deletes the entry, so the callback runs at most once and
                // any later click from this player is ignored.
                Runnable onFinish = onFinishCallbacks.remove(player.getUniqueId());
                if (onFinish != null) {
                    onFinish.run();
                }
                DialogUtils.showNotice(player, "Your password has been set.");

                // The reset flag is cleared last, after the callback and the notice.
                db.setPlayerData(player.getUniqueId(), "user-password-reset", null);
            }

            case "remove" -> {
                // The confirmation replaces this dialog; cancel brings the reset dialog back
                // through open(player, null), which leaves the stored callback in place.
                DialogUtils.showConfirmation(
                        player,
                        "Are you sure you want to remove your password?",
                        () -> {
                            // With the hash set to null, the user-password check in
                            // ServerPasswordDialog.login has no hash to compare and lets the
                            // player through.
                            db.setPlayerData(player.getUniqueId(), "user-password", null);
                            player.clearDialog();
                            Runnable onFinishRemove = onFinishCallbacks.remove(player.getUniqueId());
                            if (onFinishRemove != null) {
                                onFinishRemove.run();
                            }
                            DialogUtils.showNotice(player, ChatColor.RED, "Your password has been removed.");

                            db.setPlayerData(player.getUniqueId(), "user-password-reset", null);
                        },
                        () -> {
                            player.clearDialog();
                            open(player, null);
                        }
                );
            }
        }
    }
}
