package dev.dorrano;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;

/**
 * Overflow cleaner: periodically removes ground items that have sat around
 * longer than the minimum age (default 5 seconds), with warnings before the
 * sweep, exempting named items and materials protected by the optimizer.
 * Arrows stuck in blocks are removed too. An emergency sweep can be triggered
 * at most once a minute.
 */
public final class ItemCleaner {

    private final DorraNoPlugin plugin;

    private boolean enabled;
    private int interval;
    /**
     * Seconds-remaining values. A warning is broadcast when the countdown equals one of them.
     */
    private final Set<Integer> warnings = new HashSet<>();
    private boolean items;
    private boolean xp;
    private boolean arrows;
    private int minAge;
    private boolean emergency;

    private int countdown;
    private long lastEmergency;

    public ItemCleaner(DorraNoPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("cleaner.enabled", true);
        // The interval is at least 10 seconds, so a bad setting cannot sweep every tick.
        interval = Math.max(10, c.getInt("cleaner.interval-seconds", 600));
        warnings.clear();
        warnings.addAll(c.getIntegerList("cleaner.warnings"));
        items = c.getBoolean("cleaner.items", true);
        xp = c.getBoolean("cleaner.xp-orbs", false);
        arrows = c.getBoolean("cleaner.arrows", true);
        // Measured in ticks. The default of 100 is 5 seconds at 20 TPS.
        minAge = c.getInt("cleaner.min-age-ticks", 100);
        emergency = c.getBoolean("cleaner.emergency-on-critical", true);
        // Every reload restarts the full interval.
        countdown = interval;
    }

    /** Called every second. */
    public void tick() {
        if (!enabled) {
            return;
        }
        // The countdown is decremented before the warning check, so a warning of 30 fires when 30
        // seconds remain.
        countdown--;
        if (warnings.contains(countdown)) {
            plugin.broadcast(plugin.message("clear-warning").replace("{s}", String.valueOf(countdown)));
        }
        if (countdown <= 0) {
            clear(true);
            countdown = interval;
        }
    }

    /** Emergency sweep, rate limited to once a minute. */
    public void emergency() {
        long now = System.currentTimeMillis();
        // lastEmergency starts at 0, so the first emergency call is never rate limited.
        if (!enabled || !emergency || now - lastEmergency < 60_000L) {
            return;
        }
        lastEmergency = now;
        clear(true);
    }

    /** Run a sweep now; returns how many entities were removed. */
    public int clear(boolean announce) {
        int removed = 0;
        for (World w : Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (e.getTicksLived() < minAge) {
                    continue;
                }
                boolean kill = false;
                if (e instanceof Item it) {
                    // Named items and optimizer-protected materials are never removed.
                    kill = items && it.customName() == null
                            && !plugin.optimizer().isProtected(it.getItemStack().getType());
                } else if (e instanceof ExperienceOrb) {
                    kill = xp;
                } else if (e instanceof AbstractArrow a) {
                    // only arrows that are clearly stuck, never live projectiles
                    kill = arrows && (a.isInBlock() || a.isOnGround());
                }
                if (kill) {
                    e.remove();
                    removed++;
                }
            }
        }
        // Runs and totals are recorded even when nothing was removed.
        plugin.stats().cleanerRuns++;
        plugin.stats().cleanerRemoved += removed;
        if (announce) {
            plugin.broadcast(plugin.message("cleared").replace("{n}", String.valueOf(removed)));
        }
        return removed;
    }
}
