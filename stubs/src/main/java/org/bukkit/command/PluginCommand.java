// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.command;

/** A command that plugin.yml declares; when its executor returns false, the sender is shown the usage. */
public class PluginCommand extends Command {
    private String usage = "";
    private String description = "";
    private CommandExecutor executor;

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        // Spigot also checks the command's permission first and replaces <command> with the label;
        // this doesn't.
        if (!executor.onCommand(sender, this, label, args) && !usage.isEmpty()) {
            sender.sendMessage(usage);
        }
    }
}
