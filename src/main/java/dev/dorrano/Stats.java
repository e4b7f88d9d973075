/*
 * Public long counters that other classes increment directly, such as a guard adding one each time
 * it cancels or alters an event.
 */
package dev.dorrano;

/**
 * Cumulative counters.
 */
public final class Stats {
    public long itemsMerged;
    public long itemsRemoved;
    public long mobsCulled;
    public long cleanerRuns;
    public long cleanerRemoved;
    public long redstoneBlocked;
    public long redstoneLocks;
    public long hoppersBlocked;
    public long tntBlocked;
    public long explosionsTrimmed;
    public long itemSpawnsBlocked;
    public long mobSpawnsBlocked;
    public long aiThrottled;
}
