// Stand-in for the Minecraft server (Spigot API): only what SecureJoin calls.
package org.bukkit.event;

/** In Spigot only the Cancellable events have the cancelled flag; the stand-in keeps it here once. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
