package dev.dorrano;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Samples TPS and MSPT once per second and drives the lag level state machine
 * with hysteresis: escalation needs a few consecutive bad samples, relaxation
 * needs a longer streak of good ones, so the level never flaps on a single
 * hiccup. Every other feature reads the level and its load scale from here.
 */
public final class PerformanceMonitor {

    private final DorraNoPlugin plugin;

    // measurements
    private long last = System.nanoTime();
    private double tps = 20.0;
    private double mspt = 0.0;

    // state
    private LagLevel level = LagLevel.NORMAL;
    private int upStreak;
    private int downStreak;

    // thresholds and scales, indexed by LagLevel ordinal (thresholds at 0 = NORMAL unused)
    private final double[] thrTps = new double[4];
    private final double[] thrMspt = new double[4];
    /**
     * Indexed by LagLevel ordinal, so it must stay four long and in enum order.
     */
    private final double[] scale = {1.0, 0.85, 0.65, 0.45};
    private int escalateAfter = 2;
    private int relaxAfter = 8;

    public PerformanceMonitor(DorraNoPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        FileConfiguration c = plugin.getConfig();
        thrTps[1] = c.getDouble("monitor.thresholds.elevated.tps", 19.0);
        thrMspt[1] = c.getDouble("monitor.thresholds.elevated.mspt", 42.0);
        thrTps[2] = c.getDouble("monitor.thresholds.high.tps", 17.0);
        thrMspt[2] = c.getDouble("monitor.thresholds.high.mspt", 50.0);
        thrTps[3] = c.getDouble("monitor.thresholds.critical.tps", 13.0);
        thrMspt[3] = c.getDouble("monitor.thresholds.critical.mspt", 70.0);
        scale[0] = c.getDouble("monitor.scale.normal", 1.0);
        scale[1] = c.getDouble("monitor.scale.elevated", 0.85);
        scale[2] = c.getDouble("monitor.scale.high", 0.65);
        scale[3] = c.getDouble("monitor.scale.critical", 0.45);
        escalateAfter = Math.max(1, c.getInt("monitor.escalate-after-samples", 2));
        relaxAfter = Math.max(1, c.getInt("monitor.relax-after-samples", 8));
        // Resetting the timestamp keeps the time spent reloading out of the next TPS sample.
        last = System.nanoTime();
        downStreak = 0;
        upStreak = 0;
    }

    /** Called once per second. */
    public void sample() {
        long now = System.nanoTime();
        double elapsedMs = (now - last) / 1_000_000.0;
        last = now;
        // Samples are taken every 20 ticks, so 20 ticks over the elapsed time gives the real TPS.
        tps = Math.min(20.0, 20000.0 / Math.max(elapsedMs, 1.0));
        mspt = Bukkit.getAverageTickTime();

        LagLevel target = classify();
        // Escalation jumps straight to the target level, while relaxation drops one level per full
        // streak.
        if (target.ordinal() > level.ordinal()) {
            downStreak = 0;
            if (++upStreak >= escalateAfter) {
                change(target);
            }
        } else if (target.ordinal() < level.ordinal()) {
            upStreak = 0;
            if (++downStreak >= relaxAfter) {
                // step down one level at a time
                change(LagLevel.values()[level.ordinal() - 1]);
            }
        } else {
            upStreak = 0;
            downStreak = 0;
        }
    }

    private LagLevel classify() {
        // Checks the most severe level first, so the worst threshold that either metric breaches
        // wins.
        for (int i = 3; i >= 1; i--) {
            if (tps < thrTps[i] || mspt > thrMspt[i]) {
                return LagLevel.values()[i];
            }
        }
        return LagLevel.NORMAL;
    }

    private void change(LagLevel next) {
        LagLevel old = level;
        level = next;
        upStreak = 0;
        downStreak = 0;
        // The streaks are reset before the callback, so a new level starts counting fresh.
        plugin.onLevelChange(old, next);
    }

    public LagLevel level() {
        return level;
    }

    public double tps() {
        return tps;
    }

    public double mspt() {
        return mspt;
    }

    /** Load multiplier for the current level. */
    public double scale() {
        return scale[level.ordinal()];
    }

    public double scale(LagLevel l) {
        return scale[l.ordinal()];
    }
}
