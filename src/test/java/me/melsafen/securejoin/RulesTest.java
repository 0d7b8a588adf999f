/*
 * Checks the rules under the jobs: what setting or removing the server password does to stored
 * sessions, lockouts and player entries, and which PasswordRequirements value a player's data
 * gives. It also checks how the login dialog reacts to a user password, to a zero lockout time and
 * to cancelling a reset's removal. The first test uses DBManager alone on a bare folder, and the
 * others load the plugin through TestServer.
 */
package me.melsafen.securejoin;

import static me.melsafen.securejoin.utils.PasswordUtils.PasswordRequirements.BLOCKED;
import static me.melsafen.securejoin.utils.PasswordUtils.PasswordRequirements.BOTH;
import static me.melsafen.securejoin.utils.PasswordUtils.PasswordRequirements.NONE;
import static me.melsafen.securejoin.utils.PasswordUtils.PasswordRequirements.SERVER;
import static me.melsafen.securejoin.utils.PasswordUtils.PasswordRequirements.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.UUID;

import me.melsafen.securejoin.utils.PasswordUtils;
import me.melsafen.securejoin.utils.db.DBManager;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on. */
class RulesTest {

    @Test
    void newServerPasswordDropsServerSessionsAndLockoutsButNullTouchesNothingElse(@TempDir File dir) {
        DBManager db = new DBManager(dir);
        UUID guest = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        // guest holds nothing but a server-password session. member also has a user password, a
        // user session, a second address, one failed attempt and a lockout.
        db.setPlayerData(guest, "sessions.ip1.serverPassword", "valid");
        db.setPlayerData(member, "user-password", "hash");
        db.setPlayerData(member, "sessions.ip1.serverPassword", "valid");
        db.setPlayerData(member, "sessions.ip1.userPassword", "valid");
        db.setPlayerData(member, "sessions.ip2.serverPassword", "valid");
        db.incrementFailedAttempts(member);
        db.setLockoutUntil(member, Instant.now().plusSeconds(60));

        // Setting a password clears every server-password session. guest is left with no data and
        // is dropped, and member's ip2 empties and goes too, while the user session stays. Failed
        // attempts and the lockout are reset.
        db.setServerPassword("first");
        assertFalse(db.hasPlayerData(guest));
        ConfigurationSection sessions = db.getPlayerConfig(member).getConfigurationSection("sessions");
        assertEquals("valid", sessions.getString("ip1.userPassword"));
        assertFalse(sessions.contains("ip1.serverPassword"));
        assertFalse(sessions.contains("ip2"));
        assertEquals(0, db.getFailedAttempts(member));
        assertNull(db.getLockoutUntil(member));

        db.setPlayerData(member, "sessions.ip1.serverPassword", "valid");
        db.setLockoutUntil(member, Instant.now().plusSeconds(60));
        // Null removes the password but keeps the server sessions and the lockout just set.
        db.setServerPassword(null);
        // A fresh DBManager reads from disk, so these checks prove the change was saved.
        DBManager reloaded = new DBManager(dir);
        assertFalse(reloaded.hasServerPassword());
        assertEquals("valid", reloaded.getPlayerConfig(member).getString("sessions.ip1.serverPassword"));
        assertTrue(reloaded.getLockoutUntil(member).isAfter(Instant.now()));
    }

    @Test
    void requirementsFollowPasswordsSessionsResetFlagAndLockout(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        DBManager db = SecureJoin.getDb();
        // bob is built and connected directly rather than through join, so no plugin events run
        // and only the requirement rules are seen. His address gives the session key 127_0_0_2.
        Player bob = new Player(server.server, "bob");
        bob.connect(new InetSocketAddress("127.0.0.2", 25565));
        UUID uuid = bob.getUniqueId();

        // Each step changes one piece of data. A user password gives USER, and adding a server
        // password gives BOTH. A server session at this address drops back to USER, and the reset
        // flag gives NONE at this point. Clearing the sessions leaves SERVER, and a lockout then
        // gives BLOCKED.
        assertEquals(NONE, PasswordUtils.getRequiresPassword(bob));
        db.setPlayerData(uuid, "user-password", "hash");
        assertEquals(USER, PasswordUtils.getRequiresPassword(bob));
        db.setServerPassword("hash");
        assertEquals(BOTH, PasswordUtils.getRequiresPassword(bob));
        db.setPlayerData(uuid, "sessions.127_0_0_2.serverPassword", "valid");
        assertEquals(USER, PasswordUtils.getRequiresPassword(bob));
        db.setPlayerData(uuid, "user-password-reset", true);
        assertEquals(NONE, PasswordUtils.getRequiresPassword(bob));
        db.setPlayerData(uuid, "sessions", null);
        assertEquals(SERVER, PasswordUtils.getRequiresPassword(bob));
        db.setLockoutUntil(uuid, Instant.now().plusSeconds(60));
        assertEquals(BLOCKED, PasswordUtils.getRequiresPassword(bob));
    }

    @Test
    void loginDialogAsksForTheUserPasswordAndAWrongOneKicks(@TempDir File dir) throws Exception {
        TestServer server = TestServer.withServerPassword(dir, 3, 5);
        server.run("join bob 127.0.0.2", "click bob server_password_login password=pw",
                "cmd bob setuserpassword", "click bob set_user_password_set password=p confirm_password=p", "quit bob");
        // With a user password set, the login dialog gains a user_password field.
        assertTrue(server.run("join bob 127.0.0.2").contains("inputs [password, user_password, remember]"));
        // The right server password with a wrong user password still kicks, and the message
        // carries no attempt count, unlike a wrong server password.
        assertTrue(server.run("click bob server_password_login password=pw user_password=x")
                .contains("[bob] kicked: Incorrect password. Please try again."));
    }

    @Test
    void lockoutTimeZeroKicksWithoutCounting(@TempDir File dir) throws Exception {
        // With a lockout time of 0, a wrong password kicks with the plain message and no
        // failed-attempts key is written.
        TestServer server = TestServer.withServerPassword(dir, 3, 0);
        assertTrue(server.run("join bob 127.0.0.2", "click bob server_password_login password=x")
                .contains("[bob] kicked: Incorrect password. Please try again."));
        assertFalse(server.player("bob").contains("failed-attempts"));
    }

    @Test
    void cancellingTheRemovalOfAResetPasswordKeepsTheResetDialog(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        // Cancelling the removal's confirm dialog returns bob to the reset dialog. He is still
        // held and can set a password, which then releases him with his join broadcast.
        server.run("join alice 127.0.0.1", "op alice", "join bob 127.0.0.2", "quit bob",
                "cmd alice resetuserpassword bob", "click alice confirm_dialog_confirm", "join bob 127.0.0.2",
                "click bob reset_user_password_remove", "click bob confirm_dialog_cancel");
        assertTrue(server.run("click bob reset_user_password_set password=n confirm_password=n")
                .contains("[alice] broadcast: bob joined the game"));
    }
}
