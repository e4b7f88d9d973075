/*
 * Runs periodic passes over every world not listed as disabled. Each world's entities are sorted
 * into per-chunk buckets in one sweep. In each chunk, dropped items are merged with nearby similar
 * stacks and trimmed to a cap, and mobs are grouped by category and culled to per-group caps.
 * During the sweep each mob also gets an AI decision: when it is far from every player at or above
 * a configured lag level it is made unaware and tagged, and it is woken again when a player
 * approaches or the conditions lapse. Caps and the throttle distance are multiplied by the
 * monitor's scale value, and load() must run before run() so the config fields are set.
 */
package dev.dorrano;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;
import org.bukkit.inventory.ItemStack;

/** Adaptive entity management: item merge/cleanup, per-group mob caps and AI throttling. */
public final class EntityOptimizer {

    /** Scoreboard tag used to mark mobs whose AI was paused. */
    public static final String TAG = "dorrano_unaware";

    /**
     * group() tests these in declaration order, so a mob matching several interfaces falls into
     * the first one that matches.
     */
    private enum Group { HOSTILE, ANIMAL, AMBIENT, WATER, VILLAGER, OTHER }

    private final DorraNoPlugin plugin;

    private boolean enabled;
    /**
     * Matched by exact world name.
     */
    private final Set<String> disabledWorlds = new HashSet<>();

    // Item merge
    private boolean mergeItems;
    /**
     * Stored squared so merge checks can compare against distSq without a square root; a radius of
     * 3.0 becomes 9.0.
     */
    private double mergeRadiusSq;

    // Item removal
    private int itemLimit;
    /**
     * Items younger than this many ticks are never removed by the cap; 200 ticks is ten seconds at
     * 20 TPS.
     */
    private int itemMinAge;
    private final Set<Material> protectedItems = EnumSet.noneOf(Material.class);

    // Mob culling
    private boolean cullMobs;
    /**
     * Per-group limit before scaling; -1, which is also the default for a missing key, disables
     * culling for that group.
     */
    private final Map<Group, Integer> mobLimits = new EnumMap<>(Group.class);
    private final Set<EntityType> excluded = EnumSet.noneOf(EntityType.class);

    // AI throttling
    private boolean aiEnabled;
    private LagLevel aiMinLevel;
    /**
     * Base distance in blocks from the nearest player beyond which a mob is throttled, before
     * scaling.
     */
    private double aiDistance;
    private final Set<EntityType> aiSkip = EnumSet.noneOf(EntityType.class);

    /** Mobs currently throttled, for the status command. */
    private int unaware;

    public EntityOptimizer(DorraNoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every collection is cleared before it is refilled, so a reload replaces the previous
     * settings instead of adding to them.
     */
    public void load() {
        FileConfiguration config = plugin.getConfig();
        enabled = config.getBoolean("entities.enabled", true);
        disabledWorlds.clear();
        disabledWorlds.addAll(config.getStringList("entities.disabled-worlds"));

        mergeItems = config.getBoolean("entities.merge-items.enabled", true);
        double r = config.getDouble("entities.merge-items.radius", 3.0);
        mergeRadiusSq = r * r;

        itemLimit = config.getInt("entities.item-limit-per-chunk", 120);
        itemMinAge = config.getInt("entities.item-min-age-ticks", 200);
        protectedItems.clear();
        protectedItems.addAll(DorraNoPlugin.enums(Material.class,
                config.getStringList("entities.protected-items"), plugin));

        cullMobs = config.getBoolean("entities.mob-cull.enabled", true);
        mobLimits.clear();
        for (Group g : Group.values()) {
            // Keys are the lower-cased group names, such as entities.mob-cull.limits.hostile.
            mobLimits.put(g, config.getInt("entities.mob-cull.limits." + g.name().toLowerCase(Locale.ROOT), -1));
        }
        excluded.clear();
        excluded.addAll(DorraNoPlugin.enums(EntityType.class,
                config.getStringList("entities.mob-cull.excluded-types"), plugin));

        aiEnabled = config.getBoolean("entities.ai-throttle.enabled", true);
        aiMinLevel = LagLevel.parse(config.getString("entities.ai-throttle.min-level"), LagLevel.ELEVATED);
        aiDistance = config.getDouble("entities.ai-throttle.distance", 48.0);
        aiSkip.clear();
        aiSkip.addAll(DorraNoPlugin.enums(EntityType.class,
                config.getStringList("entities.ai-throttle.skip-types"), plugin));
    }

    public boolean isProtected(Material m) {
        return protectedItems.contains(m);
    }

    public int throttledNow() {
        return unaware;
    }

    /** One pass over every non-disabled world. */
    public void run() {
        if (!enabled) {
            return;
        }
        LagLevel level = plugin.monitor().level();
        double scale = plugin.monitor().scale();
        // throttleAi rebuilds the throttled count from zero each pass, so it covers only mobs seen
        // in this pass.
        unaware = 0;

        for (World w : Bukkit.getWorlds()) {
            if (disabledWorlds.contains(w.getName())) {
                continue;
            }
            // One player list per world per pass: throttling needs nearest-player distance
            // for every mob, so compute it once instead of per entity inside the loop.
            List<Player> players = w.getPlayers();
            // Items and mobs are grouped per chunk in a single sweep.
            Map<Long, Bucket> buckets = new HashMap<>();
            // AI decisions are made during the sweep, before culling, so a mob can be throttled
            // and then removed in the same pass; entities that are neither items nor mobs never
            // enter a bucket.
            for (Entity e : w.getEntities()) {
                if (e instanceof Item item) {
                    bucket(buckets, item).items.add(item);
                } else if (e instanceof Mob mob) {
                    throttleAi(mob, players, level, scale);
                    bucket(buckets, mob).mobs.add(mob);
                }
            }
            for (Bucket b : buckets.values()) {
                if (!b.items.isEmpty()) {
                    processItems(b.items, scale);
                }
                if (cullMobs && !b.mobs.isEmpty()) {
                    processMobs(b.mobs, scale);
                }
            }
        }
    }

    /** Wakes every throttled mob (used when the plugin stops or reloads). */
    public void restoreAll() {
        for (World w : Bukkit.getWorlds()) {
            for (Mob m : w.getEntitiesByClass(Mob.class)) {
                // Only tagged mobs are woken, so mobs made unaware by something else keep that
                // state.
                if (m.getScoreboardTags().contains(TAG)) {
                    wake(m);
                }
            }
        }
        unaware = 0;
    }

    private static final class Bucket {
        final List<Item> items = new ArrayList<>();
        final List<Mob> mobs = new ArrayList<>();
    }

    // ---- items -------------------------------------------------------------

    private void processItems(List<Item> items, double scale) {
        // Merging compares every pair, so it is skipped for very crowded chunks.
        if (mergeItems && items.size() > 1 && items.size() <= 400) {
            merge(items);
        }
        // The cap shrinks with the lag scale but never drops below 8.
        int cap = Math.max(8, (int) Math.round(itemLimit * scale));
        // A negative itemLimit disables removal; a limit of 120 at scale 0.5 caps at 60, and at
        // scale 0.05 the cap is max(8, 6) = 8.
        if (itemLimit < 0 || items.size() <= cap) {
            return;
        }
        List<Item> removable = new ArrayList<>();
        for (Item it : items) {
            // Dead, too young, named or protected items are not removal candidates; named and
            // protected ones still count toward the live total.
            if (!it.isValid() || it.getTicksLived() < itemMinAge || it.customName() != null
                    || protectedItems.contains(it.getItemStack().getType())) {
                continue;
            }
            removable.add(it);
        }
        // Items removed by merge are no longer valid and are not counted; 130 live items with a
        // cap of 120 removes up to 10, or fewer if there are not enough candidates.
        int live = 0;
        for (Item it : items) {
            if (it.isValid()) {
                live++;
            }
        }
        int excess = live - cap;
        if (excess <= 0) {
            return;
        }
        // Drop the oldest items first.
        removable.sort(Comparator.comparingInt(Entity::getTicksLived).reversed());
        for (int i = 0; i < excess && i < removable.size(); i++) {
            removable.get(i).remove();
            plugin.stats().itemsRemoved++;
        }
    }

    /**
     * Greedy pairwise pass: item i absorbs later similar items within the radius until its stack
     * is full. Items that were removed or are already full are skipped by the checks below.
     */
    private void merge(List<Item> items) {
        for (int i = 0; i < items.size(); i++) {
            Item a = items.get(i);
            if (!mergeable(a)) {
                continue;
            }
            ItemStack sa = a.getItemStack();
            int max = sa.getMaxStackSize();
            if (sa.getAmount() >= max) {
                continue; // full stack; nothing to absorb
            }
            boolean changed = false;
            for (int j = i + 1; j < items.size() && sa.getAmount() < max; j++) {
                Item b = items.get(j);
                if (!mergeable(b) || distSq(a, b) > mergeRadiusSq) {
                    continue;
                }
                ItemStack sb = b.getItemStack();
                if (!sa.isSimilar(sb)) {
                    continue;
                }
                int total = sa.getAmount() + sb.getAmount();
                // With a max of 64, 40 + 20 = 60 fits, so b is removed and counted as merged; 40 +
                // 30 = 70 does not, so a goes to 64, b keeps 6, and b's stack is set immediately.
                if (total <= max) {
                    sa.setAmount(total);
                    b.remove();
                    plugin.stats().itemsMerged++;
                } else {
                    sb.setAmount(total - max);
                    sa.setAmount(max);
                    b.setItemStack(sb);
                }
                changed = true;
            }
            if (changed) {
                // Changes to sa reach item a through setItemStack only after all partners have
                // been tried.
                a.setItemStack(sa);
            }
        }
    }

    private static boolean mergeable(Item i) {
        // Items with a pickup delay of 32767 or more, a custom name, or a visible name are never
        // merged.
        return i.isValid() && i.getPickupDelay() < 32767 && i.customName() == null && !i.isCustomNameVisible();
    }

    private static double distSq(Entity a, Entity b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- mobs --------------------------------------------------------------

    private void processMobs(List<Mob> mobs, double scale) {
        Map<Group, List<Mob>> byGroup = new EnumMap<>(Group.class);
        for (Mob m : mobs) {
            // Invalid, excluded and protected mobs are left out of the groups, so they are never
            // culled and do not fill a group's quota.
            if (!m.isValid() || excluded.contains(m.getType()) || isProtected(m)) {
                continue;
            }
            byGroup.computeIfAbsent(group(m), g -> new ArrayList<>()).add(m);
        }
        for (var e : byGroup.entrySet()) {
            int limit = mobLimits.getOrDefault(e.getKey(), -1);
            if (limit < 0) {
                continue;
            }
            // The cap is at least 1; a limit of 30 at scale 0.5 gives 15, so a group of 20 loses
            // 5.
            int cap = Math.max(1, (int) Math.round(limit * scale));
            List<Mob> list = e.getValue();
            if (list.size() <= cap) {
                continue;
            }
            // Despawn the longest-lived mobs of this group first.
            list.sort(Comparator.comparingInt(Entity::getTicksLived).reversed());
            // Nothing is taken out of the list while looping, so list.size() - cap stays constant.
            for (int i = 0; i < list.size() - cap; i++) {
                list.get(i).remove();
                plugin.stats().mobsCulled++;
            }
        }
    }

    private static Group group(Mob m) {
        if (m instanceof Enemy) {
            return Group.HOSTILE;
        }
        if (m instanceof Animals) {
            return Group.ANIMAL;
        }
        if (m instanceof Ambient) {
            return Group.AMBIENT;
        }
        if (m instanceof WaterMob) {
            return Group.WATER;
        }
        if (m instanceof AbstractVillager) {
            return Group.VILLAGER;
        }
        return Group.OTHER;
    }

    /** Named, leashed, boss, tamed, riding or ridden mobs are left alone. */
    private static boolean isProtected(Mob m) {
        return m.customName() != null
                || m.isLeashed()
                || m instanceof Boss
                || (m instanceof Tameable t && t.isTamed())
                || m.isInsideVehicle()
                || !m.isEmpty();
    }

    // ---- AI throttling -----------------------------------------------------

    private void throttleAi(Mob m, List<Player> players, LagLevel level, double scale) {
        boolean tagged = m.getScoreboardTags().contains(TAG);
        // Throttling applies only when it is enabled, the level is at least aiMinLevel, the world
        // has players, and the type is not skipped; otherwise, or for a protected mob, any tag is
        // cleared.
        boolean active = aiEnabled && level.atLeast(aiMinLevel) && !players.isEmpty() && !aiSkip.contains(m.getType());
        if (!active || isProtected(m)) {
            if (tagged) {
                wake(m);
            }
            return;
        }
        // The throttle distance scales down but never below 16 blocks; 48 at scale 0.5 gives 24.
        double far = Math.max(16.0, aiDistance * scale);
        double nearest = nearestSq(m, players);
        if (tagged) {
            // Wake with hysteresis so mobs at the boundary don't flicker.
            double wakeAt = far - 8.0;
            // With far at 24, a tagged mob wakes only once a player is within 16 blocks, while an
            // untagged one is throttled only beyond 24, so nothing changes between 16 and 24.
            if (nearest < wakeAt * wakeAt) {
                wake(m);
            } else {
                unaware++;
            }
        } else if (nearest > far * far && m.isAware() && !isProtected(m)) {
            m.setAware(false);
            m.addScoreboardTag(TAG);
            plugin.stats().aiThrottled++;
            unaware++;
        }
    }

    private static void wake(Mob m) {
        m.setAware(true);
        m.removeScoreboardTag(TAG);
    }

    private static double nearestSq(Entity e, List<Player> players) {
        // With no players this would stay Double.MAX_VALUE, but throttleAi returns before calling
        // it in that case.
        double best = Double.MAX_VALUE;
        for (Player p : players) {
            double dx = p.getX() - e.getX();
            double dy = p.getY() - e.getY();
            double dz = p.getZ() - e.getZ();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < best) {
                best = d;
            }
        }
        return best;
    }

    private static Bucket bucket(Map<Long, Bucket> map, Entity e) {
        // Floor comes before the shift so negative positions map correctly: x = -0.5 floors to -1,
        // and -1 >> 4 is chunk -1, whereas truncating to 0 would give chunk 0.
        long key = Guards.chunkKey((int) Math.floor(e.getX()) >> 4, (int) Math.floor(e.getZ()) >> 4);
        return map.computeIfAbsent(key, k -> new Bucket());
    }
}
