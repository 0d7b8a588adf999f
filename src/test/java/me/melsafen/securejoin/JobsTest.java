/*
 * Drives whole player jobs through the test server's console lines and checks the printed lines
 * and data.yml. The jobs are setting the server and user passwords, resetting another player's
 * password, the join gate that holds a player until login, lockouts refused at pre-login, and the
 * reset dialog that follows the server password. Each test gets a fresh temporary folder, so
 * data.yml starts empty unless a test starts a second server on the same folder. Each assertion
 * sees only the lines printed by its own run call.
 */
package me.melsafen.securejoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

/** One test a job, driven through the stand-in server's console as a player would. */
class JobsTest {
    /**
     * The login dialog as printed when only the server password is asked: one password field, the
     * remember box and two buttons. With a user password set, a user_password field appears as
     * well (see RulesTest), and this string no longer matches.
     */
    private static final String LOGIN_DIALOG = "inputs [password, remember] buttons [server_password_login, server_password_disconnect]";

    @Test
    void startAnswersCommandsAndKeepsDataOverRestart(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        // The data file exists as soon as the plugin is enabled, before any command has run.
        assertTrue(new File(dir, "plugins/SecureJoin/data.yml").exists());
        // alice is made op so setserverpassword passes its permission check. resetuserpassword,
        // given no player name, answers with its usage line.
        String out = server.run("join alice 127.0.0.1", "op alice", "cmd alice setuserpassword", "cmd alice resetuserpassword",
                "cmd alice setserverpassword", "click alice set_server_password_set password=pw confirm_password=pw");
        assertTrue(out.contains("buttons [set_user_password_set, set_user_password_remove, set_user_password_cancel]"));
        assertTrue(out.contains("[alice] message: Usage: /resetuserpassword <player>"));
        assertTrue(out.contains("Your server password has been set."));
        // Stopping disables the plugin. The second server on the same folder must read the
        // password back from data.yml, which is why bob, a newcomer, meets the login dialog.
        server.server.stop();

        assertTrue(new TestServer(dir).run("join bob 127.0.0.2").contains(LOGIN_DIALOG));
    }

    @Test
    void setServerPassword(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        // The console is refused for not being a player, and bob, who is not op, is refused for
        // lacking the permission.
        assertTrue(server.run("cmd console setserverpassword").contains("[console] message: This command can only be used by players."));
        assertTrue(server.run("join bob 127.0.0.2", "cmd bob setserverpassword").contains("[bob] message: You do not have permission to use this command."));
        server.run("join alice 127.0.0.1", "op alice", "cmd alice setserverpassword");
        // A mismatch answers with a message and stores nothing, so the next click can still set
        // the password together with its limits.
        assertTrue(server.run("click alice set_server_password_set password=pw confirm_password=px")
                .contains("The password and confirmation do not match. Please try again."));
        server.run("click alice set_server_password_set password=pw confirm_password=pw max_attempts=4 lockout_time=10");

        YamlConfiguration data = server.data();
        // The stored value is a salted bcrypt hash, so it is checked with checkpw rather than
        // compared. The default 0 in getInt makes a missing key fail the equality.
        assertTrue(BCrypt.checkpw("pw", data.getString("server-password")));
        assertEquals(4, data.getInt("server-max-attempts", 0));
        assertEquals(10, data.getInt("server-lockout-time", 0));
    }

    @Test
    void setUserPasswordThenRemoveIt(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        // With no server password set, bob rejoins and logs in with his user password alone.
        // Ticking remember stores a session for his address, whose dots become underscores in the
        // key.
        server.run("join bob 127.0.0.2", "cmd bob setuserpassword", "click bob set_user_password_set password=p confirm_password=p",
                "quit bob", "join bob 127.0.0.2", "click bob server_password_login user_password=p remember=1",
                "cmd bob setuserpassword", "click bob set_user_password_set password=q confirm_password=q");
        assertTrue(BCrypt.checkpw("q", server.player("bob").getString("user-password")));
        // Setting a new user password drops the remembered user-password session for that address.
        assertFalse(server.player("bob").contains("sessions.127_0_0_2.userPassword"));

        // Removal goes through a confirm dialog, and the password is gone only after
        // confirm_dialog_confirm.
        String out = server.run("cmd bob setuserpassword", "click bob set_user_password_remove", "click bob confirm_dialog_confirm");
        assertTrue(out.contains("Your password has been removed."));
        assertFalse(server.player("bob").contains("user-password"));
    }

    @Test
    void resetUserPassword(@TempDir File dir) throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join bob 127.0.0.2", "cmd bob setuserpassword", "click bob set_user_password_set password=p confirm_password=p",
                "quit bob", "join bob 127.0.0.2", "click bob server_password_login user_password=p remember=1");
        // The remembered login must exist first, so the reset can be seen to drop it.
        assertTrue(server.player("bob").contains("sessions.127_0_0_2.userPassword"));

        server.run("join alice 127.0.0.1", "op alice");
        // A name that matches no known player gets a message instead of the confirm dialog.
        assertTrue(server.run("cmd alice resetuserpassword carol").contains("[alice] message: Player not found: carol"));
        server.run("cmd alice resetuserpassword bob", "click alice confirm_dialog_confirm");

        ConfigurationSection bob = server.player("bob");
        // A reset removes the hash, sets the flag that later asks bob for a new password, and
        // forgets his remembered user session.
        assertFalse(bob.contains("user-password"));
        assertTrue(bob.getBoolean("user-password-reset", false));
        assertFalse(bob.contains("sessions.127_0_0_2.userPassword"));
    }

    @Test
    void joinGateHoldsThePlayerUntilLoginAndRemembersTheDevice(@TempDir File dir) throws Exception {
        TestServer server = TestServer.withServerPassword(dir, 3, 5);
        // While held, bob is put in spectator mode and hidden from alice, and his moves, chat and
        // commands are cancelled. His join message is held back, so no broadcast appears.
        String out = server.run("join bob 127.0.0.2", "move bob", "chat bob", "cmd bob setuserpassword");
        assertTrue(out.contains(LOGIN_DIALOG));
        assertTrue(out.contains("[bob] game mode SPECTATOR") && out.contains("[bob] hidden from alice") && out.contains("[bob] move cancelled"));
        assertTrue(out.contains("[bob] chat cancelled") && out.contains("[bob] command cancelled"));
        assertFalse(out.contains("broadcast"));
        // A wrong server password kicks and is counted: with max 3, the first failure reads
        // Attempt 1 of 3.
        assertTrue(server.run("click bob server_password_login password=x").contains("[bob] kicked: Incorrect password. Attempt 1 of 3."));

        // The right password with remember releases bob: survival mode, visible again and free to
        // move. His delayed join message is broadcast now.
        out = server.run("join bob 127.0.0.2", "click bob server_password_login password=pw remember=1", "move bob");
        assertTrue(out.contains("[bob] game mode SURVIVAL") && out.contains("[bob] shown to alice") && out.contains("[bob] move allowed"));
        assertTrue(out.contains("[alice] broadcast: bob joined the game"));

        assertFalse(server.run("quit bob", "join bob 127.0.0.2").contains(LOGIN_DIALOG));
        assertTrue(server.run("quit bob", "join bob 127.0.0.3").contains(LOGIN_DIALOG));

        // Left while held, back when nothing is asked: let go
        out = server.run("quit bob", "cmd alice setserverpassword", "click alice set_server_password_remove", "click alice confirm_dialog_confirm",
                "join bob 127.0.0.3", "move bob");
        assertTrue(out.contains("[bob] game mode SURVIVAL") && out.contains("[bob] move allowed"));
    }

    @Test
    void lockedOutPlayerIsRefusedAtPreLogin(@TempDir File dir) throws Exception {
        // With max 2, the first wrong password kicks. The second one, on the next join, becomes a
        // 5-minute lockout.
        TestServer server = TestServer.withServerPassword(dir, 2, 5);
        server.run("join bob 127.0.0.2", "click bob server_password_login password=x");
        assertTrue(server.run("join bob 127.0.0.2", "click bob server_password_login password=x")
                .contains("[bob] kicked: Too many failed attempts. You're locked out for 5 minute(s)."));
        // Locked out, bob is refused before joining. The time left, just under 5 minutes, is shown
        // as 4, so whole minutes are rounded down.
        assertTrue(server.run("join bob 127.0.0.2").contains("[bob] refused: Too many failed attempts. Try again in 4 minutes."));
        // Once alice removes the server password, bob joins and moves freely.
        assertTrue(server.run("cmd alice setserverpassword", "click alice set_server_password_remove", "click alice confirm_dialog_confirm",
                "join bob 127.0.0.2", "move bob").contains("[bob] move allowed"));
    }

    @Test
    void resetPasswordIsAskedForAfterTheServerPassword(@TempDir File dir) throws Exception {
        TestServer server = TestServer.withServerPassword(dir, 3, 5);
        // bob is reset while offline. He never set a user password, yet the flag still asks him
        // for one.
        server.run("join bob 127.0.0.2", "quit bob", "cmd alice resetuserpassword bob", "click alice confirm_dialog_confirm");
        // The reset dialog appears after the server password is accepted, and bob is not released
        // yet.
        assertTrue(server.run("join bob 127.0.0.2", "click bob server_password_login password=pw")
                .contains("buttons [reset_user_password_set, reset_user_password_remove]"));
        assertTrue(server.run("click bob reset_user_password_set password=n confirm_password=m").contains("do not match"));

        // Matching passwords finish the login: bob is released, his join is broadcast, the new
        // hash is stored and the flag is cleared.
        String out = server.run("click bob reset_user_password_set password=n confirm_password=n");
        assertTrue(out.contains("[bob] game mode SURVIVAL") && out.contains("[alice] broadcast: bob joined the game"));
        assertTrue(BCrypt.checkpw("n", server.player("bob").getString("user-password")));
        assertFalse(server.player("bob").contains("user-password-reset"));
    }
}
