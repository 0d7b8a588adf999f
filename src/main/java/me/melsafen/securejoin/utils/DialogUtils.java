/*
 * Shared dialog helpers: a one-way notice and a yes/no confirmation that runs a caller-supplied
 * callback. `showConfirmation` stores the two callbacks in static maps keyed by player UUID and
 * shows buttons that send "confirm_dialog_confirm" or "confirm_dialog_cancel". `onConfirmClick`
 * strips that prefix and passes the rest to `handleConfirmationClick`, which closes the dialog,
 * removes both stored entries and runs the chosen callback. A player can have at most one pending
 * confirmation, because a second `showConfirmation` overwrites the first one's callbacks.
 */
package me.melsafen.securejoin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.dialog.DialogBase;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.NoticeDialog;
import net.md_5.bungee.api.dialog.action.ActionButton;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.body.DialogBody;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCustomClickEvent;

public class DialogUtils implements Listener {

    /**
     * The two maps are always written together by `showConfirmation` and always cleared together
     * by `handleConfirmationClick`, and an entry stays until one of the buttons is handled.
     */
    private static final Map<UUID, Runnable> confirmCallbacks = new HashMap<>();
    private static final Map<UUID, Runnable> cancelCallbacks = new HashMap<>();

    public static void showNotice(Player player, String... message) {
        showNotice(player, net.md_5.bungee.api.ChatColor.WHITE, message);
    }

    /**
     * Each message string becomes its own body line in the given color, and `afterAction` CLOSE
     * makes the notice close itself once its button is used.
     */
    public static void showNotice(Player player, net.md_5.bungee.api.ChatColor color, String... message) {
        List<DialogBody> body = new ArrayList<>();
        for (String line : message) {
            body.add(new PlainMessageBody(new ComponentBuilder(line).color(color).build()));
        }

        Dialog dialog = new NoticeDialog(
                new DialogBase(
                        new ComponentBuilder("SecureJoin")
                                .color(net.md_5.bungee.api.ChatColor.GOLD)
                                .build())
                        .canCloseWithEscape(false)
                        .afterAction(DialogBase.AfterAction.CLOSE)
                        .pause(false)
                        .body(body)
        );

        player.showDialog(dialog);
    }

    public static void showConfirmation(Player player, String message, Runnable onConfirm, Runnable onCancel) {
        UUID uuid = player.getUniqueId();
        confirmCallbacks.put(uuid, onConfirm);
        cancelCallbacks.put(uuid, onCancel);

        List<ActionButton> actions = List.of(
                new ActionButton(new ComponentBuilder("Confirm").color(net.md_5.bungee.api.ChatColor.GREEN).bold(true).build(), new CustomClickAction("confirm_dialog_confirm")),
                new ActionButton(new ComponentBuilder("Cancel").color(net.md_5.bungee.api.ChatColor.RED).bold(true).build(), new CustomClickAction("confirm_dialog_cancel"))
        );

        // Passing 1 column stacks Confirm above Cancel. `afterAction` NONE leaves the dialog open,
        // and `handleConfirmationClick` clears it.
        Dialog dialog = new MultiActionDialog(
                new DialogBase(
                        new ComponentBuilder("SecureJoin")
                                .color(net.md_5.bungee.api.ChatColor.GOLD)
                                .build())
                        .canCloseWithEscape(false)
                        .afterAction(DialogBase.AfterAction.NONE)
                        .pause(false)
                        .body(List.of(new PlainMessageBody(
                                new ComponentBuilder(message).color(net.md_5.bungee.api.ChatColor.YELLOW).build()
                        ))),
                actions,
                1,
                null
        );

        player.showDialog(dialog);
    }

    /**
     * Clears the dialog before running anything, so a callback that shows a new dialog is not
     * wiped out afterwards. Both entries are removed before the chosen callback runs, so a
     * repeated click finds null and does nothing. An id other than "confirm" or "cancel" only
     * clears the dialog.
     */
    public static void handleConfirmationClick(Player player, String id) {
        UUID uuid = player.getUniqueId();
        player.clearDialog();
        switch (id) {
            case "confirm" -> {
                Runnable confirm = confirmCallbacks.remove(uuid);
                cancelCallbacks.remove(uuid);
                if (confirm != null) confirm.run();
            }
            case "cancel" -> {
                Runnable cancel = cancelCallbacks.remove(uuid);
                confirmCallbacks.remove(uuid);
                if (cancel != null) cancel.run();
            }
        }
    }

    @EventHandler
    public void onConfirmClick(PlayerCustomClickEvent event) {
        String id = event.getId().getKey();
        if (!id.startsWith("confirm_dialog_")) return;

        // For example, "confirm_dialog_cancel" becomes "cancel".
        String action = id.replace("confirm_dialog_", "");
        handleConfirmationClick(event.getPlayer(), action);
    }
}
