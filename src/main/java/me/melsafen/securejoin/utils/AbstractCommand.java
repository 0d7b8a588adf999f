/*
 * Base for the plugin's commands: it keeps a command's name, usage and description, and register
 * binds them and this executor onto the declared command of that name.
 */
package me.melsafen.securejoin.utils;

import me.melsafen.securejoin.SecureJoin;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;

public abstract class AbstractCommand implements CommandExecutor {

    private final String name;
    private final String usage;
    private final String description;

    public AbstractCommand(String name, String usage, String description) {
        this.name = name;
        this.usage = usage;
        this.description = description;
    }

    public void register() {
        // The name must be declared under commands in plugin.yml, since getCommand finds only
        // those. The plugin instance must already exist.
        PluginCommand command = SecureJoin.getInstance().getCommand(name);
        command.setUsage(usage);
        command.setDescription(description);
        command.setExecutor(this);
    }
}
