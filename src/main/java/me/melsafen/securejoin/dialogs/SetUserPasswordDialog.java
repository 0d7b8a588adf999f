/*
 * Builds and handles the form through which any player past the join check sets or removes their
 * own account password. `open` shows the form, and its buttons return as custom click events
 * prefixed "set_user_password_", which `clickEvent` dispatches by suffix. A successful set stores
 * a hash under the player's "user-password" data key, the key `PasswordUtils.getRequiresPassword`
 * checks with `isSet`, and drops remembered devices. Removal is routed through the confirmation
 * flow in `DialogUtils`.
 */
package me.melsafen.securejoin.dialogs;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.melsafen.securejoin.SecureJoin;
import me.melsafen.securejoin.utils.DialogUtils;
import me.melsafen.securejoin.utils.PasswordUtils;
import me.melsafen.securejoin.utils.db.DBManager;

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

public class SetUserPasswordDialog implements Listener {
    public static void open(Player player) {
        player.showDialog(createDialog(player));
    }

    private static Dialog createDialog(Player player) {
       return createDialog(player, false);
    }

    /**
     * `passwordsMustMatchShown` only switches the text of the last body line between the mismatch
     * warning and an empty string, and the rest of the layout stays the same.
     */
    private static Dialog createDialog(Player player, boolean passwordsMustMatchShown) {
        List<ActionButton> actions = new ArrayList<>();
        // The suffix after "set_user_password_" in each action id must match a case in
        // `clickEvent`. The two 120-wide buttons fill the first row of the two-column layout, and
        // the 242-wide Cancel takes the next row.
        actions.add(new ActionButton(new ComponentBuilder("Set Password").color(net.md_5.bungee.api.ChatColor.GREEN).bold(true).build(), new CustomClickAction("set_user_password_set")).width(120));
        actions.add(new ActionButton(new ComponentBuilder("Remove Password").color(net.md_5.bungee.api.ChatColor.RED).bold(true).build(), new CustomClickAction("set_user_password_remove")).width(120));
        actions.add(new ActionButton(new ComponentBuilder("Cancel").color(net.md_5.bungee.api.ChatColor.RED).bold(true).build(), new CustomClickAction("set_user_password_cancel")).width(242));
        // The form cannot be closed with Escape, and `afterAction` NONE leaves it open after a
        // click until the handler replaces or clears it. Only the two text inputs are shown, keyed
        // "password" and "confirm_password".
        return new MultiActionDialog(
                new DialogBase(
                        new ComponentBuilder("SecureJoin")
                                .color(net.md_5.bungee.api.ChatColor.GOLD)
                                .build())
                        .canCloseWithEscape(false)
                        .afterAction(DialogBase.AfterAction.NONE)
                        .pause(false)
                        .body(List.of(
                                new PlainMessageBody(new ComponentBuilder("You're setting a personal password to protect your account.").color(net.md_5.bungee.api.ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder("This password will be required whenever you join the server.").color(net.md_5.bungee.api.ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder("If you check \"Remember This Device,\" you won't be asked again from this IP.").color(net.md_5.bungee.api.ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder("Choose something secure, and don’t forget it!").color(net.md_5.bungee.api.ChatColor.WHITE).build()),
                                new PlainMessageBody(new ComponentBuilder(passwordsMustMatchShown ? "The password and confirmation do not match. Please try again." : "").color(net.md_5.bungee.api.ChatColor.RED).bold(true).build())
                        ))
                .inputs(Arrays.asList(
                        new TextInput("password", new ComponentBuilder("New Password").color(net.md_5.bungee.api.ChatColor.YELLOW).build()),
                        new TextInput("confirm_password", new ComponentBuilder("Confirm New Password").color(net.md_5.bungee.api.ChatColor.YELLOW).build())
                ))
                , actions, 2
        , null);
    }

    /**
     * Unlike the server form there is no permission check, so any player for whom
     * `ServerPasswordDialog.isUnauthenticated` is false may change their own password.
     */
    @EventHandler
    public void clickEvent(PlayerCustomClickEvent event) {
        String id = event.getId().getKey();
        if (!id.startsWith("set_user_password_")) {
            return;
        }
        // Strips the prefix, so "set_user_password_set" becomes "set". Unmatched suffixes reach no
        // case and have no effect.
        id = id.replace("set_user_password_", "");
        Player player = event.getPlayer();
        if (ServerPasswordDialog.isUnauthenticated(player)) {
            return;
        }
        DBManager db = SecureJoin.getDb();
        switch (id) {
            case "set":
                JsonElement eventData = event.getData();
                String password = eventData.getAsJsonObject().get("password").getAsString();
                String confirmPassword = eventData.getAsJsonObject().get("confirm_password").getAsString();

                // On an exact-match failure nothing is written, and a newly built form carries the
                // warning line with its inputs back at their defaults.
                if (!password.equals(confirmPassword)) {
                    player.showDialog(createDialog(player, true));
                    return;
                }

                // The hash is stored under "user-password" keyed by the player's UUID, and
                // remembered passwords for that UUID are invalidated afterwards, so a device that
                // skipped the prompt before is asked for the new password.
                db.setPlayerData(player.getUniqueId(), "user-password", PasswordUtils.hashPassword(password));
                db.invalidateRememberedUserPasswords(player.getUniqueId());
                DialogUtils.showNotice(player, "Your password has been set.");
                break;
            case "remove":
                // Both callbacks are held by `DialogUtils` under this player's UUID. Confirm nulls
                // the "user-password" entry, which `getRequiresPassword` then sees as unset.
                // Cancel reopens this form.
                DialogUtils.showConfirmation(player,
                        "Are you sure you want to remove your password?",
                        () -> {
                            db.setPlayerData(player.getUniqueId(), "user-password", null);
                            player.clearDialog();
                            DialogUtils.showNotice(player, net.md_5.bungee.api.ChatColor.RED, "Your password has been removed.");
                        },
                        () -> {
                            player.clearDialog();
                            open(player);
                        }
                );
                break;
            case "cancel":
                // Closes the form, since `afterAction` NONE keeps it open otherwise.
                player.clearDialog();
                break;
        }
    }
}
