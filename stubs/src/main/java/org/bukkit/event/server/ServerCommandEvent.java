// Stand-in for the Bukkit API (stubs/): a command typed at the console; cancelled, it is not run.
package org.bukkit.event.server;

public class ServerCommandEvent {
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
