// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event;

/** Holds the cancelled flag for the stand-in's cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable {

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
