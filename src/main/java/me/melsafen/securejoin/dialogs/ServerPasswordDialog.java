/*
 * Gates joining players behind a server password, a per-player password, or both. onPreLogin
 * refuses players still locked out. onJoin asks PasswordUtils what is needed, hides the player,
 * switches them to spectator and withholds the join message through stopJoin, then shows the login
 * dialog. Its Login button runs login, which checks lockout and then the passwords, counts
 * server-password failures toward a lockout, can store a per-IP session, and ends with restoreJoin
 * or hands off to ResetUserPasswordDialog. While a UUID sits in unauthenticatedPlayers, the stop
 * handlers cancel that player's movement, chat, commands, damage, interaction and being targeted.
 */
package me.melsafen.securejoin.dialogs;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.melsafen.securejoin.SecureJoin;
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
import net.md_5.bungee.api.dialog.input.BooleanInput;
import net.md_5.bungee.api.dialog.input.DialogInput;
import net.md_5.bungee.api.dialog.input.TextInput;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCustomClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class ServerPasswordDialog implements Listener {

    /**
     * Join messages withheld by stopJoin until restoreJoin broadcasts them once. The map is per
     * instance, so only the listener registered in SecureJoin holds them.
     */
    private HashMap<UUID, String> joinMessages = new HashMap<>();
    /**
     * Players held at join. It is static so isUnauthenticated can answer without the listener
     * instance. onJoin adds to it; login, the reset callback, or a later join that needs no
     * password removes from it.
     */
    private static Set<UUID> unauthenticatedPlayers = new HashSet<>();

    public static void open(Player player, PasswordUtils.PasswordRequirements req) {
        player.showDialog(createDialog(player, req));
    }

    public static boolean isUnauthenticated(Player player) {
        return unauthenticatedPlayers.contains(player.getUniqueId());
    }


    /**
     * NONE and BLOCKED give no dialog (null). Otherwise the inputs follow req: SERVER adds key
     * "password", USER adds "user_password", and BOTH adds both, in that order. clickEvent reads
     * the same keys.
     */
    private static Dialog createDialog(Player player, PasswordUtils.PasswordRequirements req) {
        List<DialogInput> inputs = new ArrayList<>();

        switch  (req) {
            case NONE -> {
                return null;
            }
            case SERVER -> inputs.add(
                    new TextInput(
                            "password",
                            new ComponentBuilder("Server Password").color(ChatColor.YELLOW).build()
                    )
            );

            case USER -> inputs.add(
                    new TextInput(
                            "user_password",
                            new ComponentBuilder("User Password").color(ChatColor.YELLOW).build()
                    )
            );

            case BOTH -> {
                inputs.add(
                        new TextInput(
                                "password",
                                new ComponentBuilder("Server Password").color(ChatColor.YELLOW).build()
                        )
                );

                inputs.add(
                        new TextInput(
                                "user_password",
                                new ComponentBuilder("User Password").color(ChatColor.YELLOW).build()
                        )
                );
            }

            case BLOCKED -> {
                return null;
            }
        }

        // Every case that reaches here gets the remember checkbox last; for example USER yields
        // user_password then remember.
        inputs.add(
                new BooleanInput(
                        "remember",
                        new ComponentBuilder("Remember This Device").color(ChatColor.YELLOW).build()
                )
        );

        List<ActionButton> actions = new ArrayList<>();

        actions.add(new ActionButton(
                new ComponentBuilder("Login").color(ChatColor.GREEN).bold(true).build(),
                new CustomClickAction("server_password_login")
        ).width(100));

        actions.add(new ActionButton(
                new ComponentBuilder("Disconnect").color(ChatColor.RED).bold(true).build(),
                new CustomClickAction("server_password_disconnect")
        ).width(100));

        return new MultiActionDialog(
                new DialogBase(
                    new ComponentBuilder("SecureJoin").color(ChatColor.GOLD).build()
                )
                        .canCloseWithEscape(false)
                        .afterAction(DialogBase.AfterAction.NONE)
                        .pause(false)
                        .body(List.of(
                                new PlainMessageBody(new ComponentBuilder("This server is password-protected.").build()),
                                new PlainMessageBody(new ComponentBuilder("").build())
                        ))
                        .inputs(inputs),

                actions,
                2,
                null
        );
    }

    @EventHandler
    public void clickEvent(PlayerCustomClickEvent event) {
        String id = event.getId().getKey();

        // The prefix keeps this handler off other dialogs' clicks; "server_password_login" becomes
        // "login".
        if (!id.startsWith("server_password_")) return;

        id = id.replace("server_password_", "");
        Player player = event.getPlayer();
        
        JsonElement eventData = event.getData();

        switch (id) {
            case "login" -> {
                // A key the dialog did not show is absent from the data, and it becomes null,
                // which login treats as not supplied.
                String serverPassword = eventData.getAsJsonObject().has("password") ? eventData.getAsJsonObject().get("password").getAsString() : null;
                String userPassword = eventData.getAsJsonObject().has("user_password") ? eventData.getAsJsonObject().get("user_password").getAsString() : null;
                // The checkbox counts as ticked only when its value reads as 1.
                boolean remember = eventData.getAsJsonObject().get("remember").getAsInt() == 1;
                login(player, serverPassword, userPassword, remember);
            }
            case "disconnect" -> {
                disconnect(player);
            }
        }
    }

    private void disconnect(Player player) {
        disconnect(player, "You must enter the server password to join.");
    }

    private void disconnect(Player player, String reason) {
        player.kickPlayer(reason);
    }

    /**
     * Returns false after kicking the player and true once both checks pass. The order is lockout,
     * server password, user password, counter reset, optional session, then finishing the join.
     */
    private boolean login(Player player, String serverPassword, String userPassword, boolean remember) {
        DBManager db = SecureJoin.getDb();
        UUID uuid = player.getUniqueId();
        Instant now = Instant.now();

        Instant lockoutUntil = db.getLockoutUntil(uuid);
        // Lockout is checked again here because it can start after the player joined. toMinutes
        // truncates, so 90 seconds left reads "1 minute" and 30 seconds reads "0 minutes".
        if (lockoutUntil != null && now.isBefore(lockoutUntil)) {
            long minutesLeft = Duration.between(now, lockoutUntil).toMinutes();
            disconnect(player, "Too many failed attempts. Try again in " + minutesLeft + " minute" + (minutesLeft == 1 ? "" : "s") + ".");
            return false;
        }


        PasswordUtils.PasswordRequirements req = PasswordUtils.getRequiresPassword(player);
        boolean serverPasswordRequired = req == PasswordUtils.PasswordRequirements.SERVER || req == PasswordUtils.PasswordRequirements.BOTH;
        boolean userPasswordRequired = req == PasswordUtils.PasswordRequirements.USER || req == PasswordUtils.PasswordRequirements.BOTH;

        String correctHash = db.getServerPasswordHash();
        // The server password is checked if one was typed or one is required. It fails when
        // required but missing, or when it does not match the stored hash. For example, req USER
        // with a typed server password still has that password checked.
        if ((serverPassword != null || serverPasswordRequired)
                && (serverPassword == null || !PasswordUtils.checkPassword(serverPassword, correctHash))) {
            int lockoutTime = db.getServerLockoutTime();
            // A lockout time of 0 turns off attempt counting: a wrong password just kicks.
            if (lockoutTime == 0) {
                disconnect(player, "Incorrect password. Please try again.");
                return false;
            }

            db.incrementFailedAttempts(uuid);
            int failed = db.getFailedAttempts(uuid);

            int maxAttempts = db.getServerMaxAttempts();
            // For example, with max 3 and lockout 10, the third failure stores now plus 10
            // minutes, and onPreLogin then refuses the player until that time passes.
            if (failed >= maxAttempts) {
                Instant timeout = now.plus(Duration.ofMinutes(lockoutTime));
                db.setLockoutUntil(uuid, timeout);
                disconnect(player, "Too many failed attempts. You're locked out for " + lockoutTime + " minute(s).");
            } else {
                disconnect(player, "Incorrect password. Attempt " + failed + " of " + maxAttempts + ".");
            }
            return false;
        }

        if (userPassword != null || userPasswordRequired) {
            String userPasswordHash = db.getPlayerConfig(uuid).getString("user-password");
            // A player with no stored hash passes even when a user password is required; a wrong
            // user password kicks without touching the failure counter.
            if (userPasswordHash != null
                    && (userPassword == null || !PasswordUtils.checkPassword(userPassword, userPasswordHash))) {
                disconnect(player, "Incorrect password. Please try again.");
                return false;
            }
        }

        // The counter resets only after both checks pass.
        db.resetFailedAttempts(uuid);

        if (remember) {
            String ip = player.getAddress().getAddress().getHostAddress().replace(".", "_");
            ConfigurationSection playerConfig = db.getPlayerConfig(uuid);
            ConfigurationSection sessionSection = playerConfig.getConfigurationSection("sessions");
            if (sessionSection == null) {
                sessionSection = playerConfig.createSection("sessions");
            }
            ConfigurationSection ipSection = sessionSection.getConfigurationSection(ip);
            if (ipSection == null) {
                ipSection = sessionSection.createSection(ip);
            }
            // Existing flags for this IP are kept and only missing ones are set to "valid"; the
            // whole sessions section is then written back.
            if (!ipSection.contains("serverPassword")) {
                ipSection.set("serverPassword", "valid");
            }
            if (!ipSection.contains("userPassword")) {
                ipSection.set("userPassword", "valid");
            }
            db.setPlayerData(uuid, "sessions", sessionSection);
        }

        // The flag set by ResetUserPasswordCommand diverts here, and the player stays in
        // unauthenticatedPlayers until the reset dialog runs the callback.
        if (db.getPlayerConfig(uuid).getBoolean("user-password-reset", false)) {
            ResetUserPasswordDialog.open(player, () -> {
                player.clearDialog();
                restoreJoin(player);
                unauthenticatedPlayers.remove(uuid);
            });
            // The reset dialog's callback finishes the join once a new password is chosen
            return true;
        }

        // The dialog is cleared and the join restored before the player leaves the held set.
        player.clearDialog();
        restoreJoin(player);
        unauthenticatedPlayers.remove(uuid);
        return true;

    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        DBManager db = SecureJoin.getDb();
        UUID uuid = event.getUniqueId();
        // With no server password stored, pre-login refuses no one, even if a lockout is on
        // record.
        if (!db.hasServerPassword()) return;

        Instant lockoutUntil = db.getLockoutUntil(uuid);
        if (lockoutUntil != null && Instant.now().isBefore(lockoutUntil)) {
            long minutesLeft = Duration.between(Instant.now(), lockoutUntil).toMinutes();
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, "Too many failed attempts. Try again in " + minutesLeft + " minute" + ((minutesLeft == 1) ? "" : "s") + ".");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        DBManager db = SecureJoin.getDb();

        PasswordUtils.PasswordRequirements req = PasswordUtils.getRequiresPassword(player);
        System.out.println(req);

        // With nothing required and no reset pending, this only undoes an earlier hold; with a
        // reset pending, the code below also runs.
        if (req == PasswordUtils.PasswordRequirements.NONE) {
            if (!db.getPlayerConfig(player.getUniqueId()).getBoolean("user-password-reset", false)) {
                // A player who left while held is let go: game mode and visibility come back
                if (unauthenticatedPlayers.remove(player.getUniqueId()) || db.getPlayerConfig(player.getUniqueId()).contains("last-gamemode")) {
                    joinMessages.remove(player.getUniqueId());
                    restoreJoin(player);
                }
                return;
            }
            // After this dialog opens, the code continues: the player is still held and stopJoin
            // still runs, but no login dialog opens because req is NONE.
            ResetUserPasswordDialog.open(player, () -> {
                player.clearDialog();
                restoreJoin(player);
                unauthenticatedPlayers.remove(player.getUniqueId());
            });
        }

        unauthenticatedPlayers.add(player.getUniqueId());

        stopJoin(event);
        if (req != PasswordUtils.PasswordRequirements.NONE) {
            open(player, req);
        }
    }

    /**
     * Saves the join message and game mode, then sets spectator mode, suppresses the broadcast,
     * and hides the player and the others from each other.
     */
    private void stopJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        DBManager db = SecureJoin.getDb();

        joinMessages.put(uuid, event.getJoinMessage());
        // last-gamemode is written only when absent, so a player who left while held keeps the
        // original mode rather than SPECTATOR.
        if (!db.getPlayerConfig(uuid).contains("last-gamemode")) {
            db.setPlayerData(uuid, "last-gamemode", gm.toString());
        }

        player.setGameMode(GameMode.SPECTATOR);
        event.setJoinMessage(null);

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.hidePlayer(SecureJoin.getInstance(), player);
                player.hidePlayer(SecureJoin.getInstance(), other);
            }
        }

    }

    /**
     * Undoes stopJoin: restores the saved game mode, broadcasts the withheld message, and shows
     * the player and the others to each other again.
     */
    public void restoreJoin(Player player) {
        UUID uuid = player.getUniqueId();
        DBManager db = SecureJoin.getDb();

        ConfigurationSection playerConfig = db.getPlayerConfig(uuid);

        if (playerConfig.contains("last-gamemode")) {
            System.out.println(playerConfig.getString("last-gamemode", "SURVIVAL"));
            // Matching is case-insensitive through toUpperCase; "creative" gives CREATIVE, and an
            // unknown value gives SURVIVAL.
            GameMode gm = switch (playerConfig.getString("last-gamemode", "SURVIVAL").toUpperCase()) {
                case "CREATIVE" -> GameMode.CREATIVE;
                case "ADVENTURE" -> GameMode.ADVENTURE;
                case "SPECTATOR" -> GameMode.SPECTATOR;
                default -> GameMode.SURVIVAL;
            };
            player.setGameMode(gm);
            // The key is deleted once used, so the mode is restored only once and the contains
            // checks in onJoin and stopJoin see it gone.
            db.setPlayerData(uuid, "last-gamemode", null);
        }

        if (joinMessages.containsKey(uuid)) {
            player.getServer().broadcastMessage(joinMessages.get(uuid));
            // Removing the entry means a second restoreJoin does not broadcast the message again.
            joinMessages.remove(uuid);
        }

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.showPlayer(SecureJoin.getInstance(), player);
                player.showPlayer(SecureJoin.getInstance(), other);
            }
        }
    }

    @EventHandler
    public void stopMovement(PlayerMoveEvent event) {
        // All six stop handlers follow the same rule: cancel only for UUIDs in the held set.
        if (!unauthenticatedPlayers.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void stopChat(AsyncPlayerChatEvent event) {
        if (!unauthenticatedPlayers.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void stopCommand(PlayerCommandPreprocessEvent event) {
        if (!unauthenticatedPlayers.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void stopDamage(EntityDamageEvent event) {
        // Only damage to players is checked; other entities are not affected.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!unauthenticatedPlayers.contains(player.getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void stopInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!unauthenticatedPlayers.contains(player.getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler
    public void stopTarget(EntityTargetEvent event) {
        // getTarget can be null, which fails the instanceof test, so mobs that lose a target are
        // left alone.
        if (!(event.getTarget() instanceof Player player)) return;
        if (!unauthenticatedPlayers.contains(player.getUniqueId())) return;
        event.setCancelled(true);
    }
}
