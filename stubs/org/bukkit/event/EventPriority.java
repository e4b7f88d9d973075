// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event;

/** Handlers run from the first constant to the last. */
public enum EventPriority {
    NORMAL,
    HIGHEST
}
