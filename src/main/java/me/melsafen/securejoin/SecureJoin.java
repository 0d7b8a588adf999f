/*
 * Plugin entry point that, on enable, registers the three admin commands and five listeners and
 * then opens the player database. Other classes reach that database and this plugin instance only
 * through the two static getters, so the getters are the shared state between commands, dialogs
 * and the login flow.
 */
package me.melsafen.securejoin;

import me.melsafen.securejoin.commands.ResetUserPasswordCommand;
import me.melsafen.securejoin.commands.SetServerPasswordCommand;
import me.melsafen.securejoin.commands.SetUserPasswordCommand;
import me.melsafen.securejoin.dialogs.ResetUserPasswordDialog;
import me.melsafen.securejoin.dialogs.ServerPasswordDialog;
import me.melsafen.securejoin.dialogs.SetServerPasswordDialog;
import me.melsafen.securejoin.dialogs.SetUserPasswordDialog;
import me.melsafen.securejoin.utils.DialogUtils;
import me.melsafen.securejoin.utils.db.DBManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class SecureJoin extends JavaPlugin {

    /**
     * Assigned only in onEnable, so getDb returns null until the plugin has been enabled; the
     * shown commands and listeners all read it through getDb when they run.
     */
    private static DBManager db;

    @Override
    public void onEnable() {
        // Register Commands
        new ResetUserPasswordCommand().register();
        new SetUserPasswordCommand().register();
        new SetServerPasswordCommand().register();

        // Register Events
        getServer().getPluginManager().registerEvents(new ResetUserPasswordDialog(), this);
        getServer().getPluginManager().registerEvents(new ServerPasswordDialog(), this);
        getServer().getPluginManager().registerEvents(new SetServerPasswordDialog(), this);
        getServer().getPluginManager().registerEvents(new SetUserPasswordDialog(), this);
        getServer().getPluginManager().registerEvents(new DialogUtils(), this);

        // Created after the listeners are registered; the listeners read it later through getDb
        // rather than holding their own reference.
        db = new DBManager(getDataFolder());
    }

    @Override
    public void onDisable() {

    }

    public static DBManager getDb() {
        return db;
    }

    public static SecureJoin getInstance() {
        // Looks the running instance up in Bukkit's plugin registry instead of keeping a field;
        // hidePlayer and showPlayer pass it as the owning plugin.
        return JavaPlugin.getPlugin(SecureJoin.class);
    }
}
