/*
 * Sets view distance, simulation distance and mob spawn limits of each loaded world from per-level
 * targets. The first time apply meets a world it records that world's current distances and
 * positive spawn limits as a baseline. Later calls derive targets from that baseline, never
 * raising a distance above it, and NORMAL sets everything back to it. restore() is apply(NORMAL),
 * and the spawn-limit factor comes from the monitor's scale for the given level.
 */
package dev.dorrano;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.SpawnCategory;

/**
 * Load-aware view/simulation distance for every loaded world. Baselines are
 * captured on first sight; the tuner only ever lowers toward the heavier
 * level's target and always restores the baseline at NORMAL.
 */
public final class WorldTuner {

    private final DorraNoPlugin plugin;

    private record Original(int view, int sim, Map<SpawnCategory, Integer> spawnLimits) {}

    /**
     * Keyed by world UID and captured once, so later changes made to a world elsewhere are not
     * taken as a new baseline.
     */
    private final Map<UUID, Original> originals = new HashMap<>();

    private boolean enabled;
    private boolean scaleSpawnLimits;
    /**
     * Indexed by level ordinal; a value of zero or below keeps the baseline for that level.
     */
    private final int[] view = new int[4];
    private final int[] sim = new int[4];

    public WorldTuner(DorraNoPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("tuning.enabled", true);
        scaleSpawnLimits = c.getBoolean("tuning.scale-spawn-limits", true);
        // NORMAL always keeps the baseline
        sim[0] = -1;
        view[0] = -1;
        view[1] = c.getInt("tuning.view-distance.elevated", -1);
        view[2] = c.getInt("tuning.view-distance.high", 8);
        view[3] = c.getInt("tuning.view-distance.critical", 6);
        sim[1] = c.getInt("tuning.simulation-distance.elevated", -1);
        sim[2] = c.getInt("tuning.simulation-distance.high", 6);
        sim[3] = c.getInt("tuning.simulation-distance.critical", 4);
    }

    public void apply(LagLevel level) {
        if (!enabled) {
            return;
        }
        double scale = plugin.monitor().scale(level);
        for (World w : Bukkit.getWorlds()) {
            Original o = originals.computeIfAbsent(w.getUID(), id -> capture(w));
            int i = level.ordinal();
            // Example: baseline 10 and target 8 give 8; baseline 6 and target 8 stay 6; target 1
            // is raised to 2 first.
            int v = view[i] > 0 ? Math.min(o.view(), Math.max(2, view[i])) : o.view();
            int s = sim[i] > 0 ? Math.min(o.sim(), Math.max(2, sim[i])) : o.sim();
            // Setters run only when the value differs, so repeated calls at the same level change
            // nothing.
            if (w.getViewDistance() != v) {
                w.setViewDistance(v);
            }
            if (w.getSimulationDistance() != s) {
                w.setSimulationDistance(s);
            }
            if (scaleSpawnLimits) {
                for (Map.Entry<SpawnCategory, Integer> e : o.spawnLimits().entrySet()) {
                    int base = e.getValue();
                    // Example: base 70 at scale 0.65 rounds 45.5 to 46; base 1 at 0.45 rounds to 0
                    // and is raised to 1.
                    int target = level == LagLevel.NORMAL ? base : Math.max(1, (int) Math.round(base * scale));
                    if (w.getSpawnLimit(e.getKey()) != target) {
                        w.setSpawnLimit(e.getKey(), target);
                    }
                }
            }
        }
    }

    /** Restore every captured baseline. */
    public void restore() {
        if (!enabled) {
            return;
        }
        apply(LagLevel.NORMAL);
    }

    private Original capture(World w) {
        Map<SpawnCategory, Integer> limits = new EnumMap<>(SpawnCategory.class);
        for (SpawnCategory cat : SpawnCategory.values()) {
            // MISC and categories with a limit of zero or below are not recorded, so apply never
            // changes them.
            if (cat != SpawnCategory.MISC) {
                int lim = w.getSpawnLimit(cat);
                if (lim > 0) {
                    limits.put(cat, lim);
                }
            }
        }
        return new Original(w.getViewDistance(), w.getSimulationDistance(), limits);
    }
}
