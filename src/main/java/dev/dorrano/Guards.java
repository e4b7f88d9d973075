/*
 * Listens for redstone changes, hopper moves and pickups, TNT priming, item spawns, creature
 * spawns and explosions, and cancels or alters them when a chunk gets too busy. Each rate guard
 * bumps a per-world, per-chunk counter in its own Rate and compares it with a base limit scaled by
 * the monitor's current load factor. tick() empties every counter and drops expired redstone
 * freezes. A redstone chunk over its limit also gets a freeze deadline in locks, and until then
 * each change there is held at its old current. Explosion trimming and natural or spawner blocking
 * key off the current lag level instead.
 */
package dev.dorrano;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * Hard safety limits against redstone, hopper, TNT, item and mob floods.
 *
 * Every guard is rate based: count events per chunk per second in a small
 * bucket, and once a chunk exceeds its limit new events are cancelled until the
 * buckets are reset on the next tick. Redstone additionally freezes the chunk
 * for a while. All limits scale with the lag level.
 */
public final class Guards implements Listener {

    private final DorraNoPlugin plugin;

    /**
     * Counts events per world and chunk between clears; each counter is a one-element int array,
     * so it is incremented in place inside the map.
     */
    private static final class Rate {
        private final Map<UUID, Map<Long, int[]>> counts = new HashMap<>();

        /** Increment and return the count for this chunk this tick. */
        int hit(UUID world, long chunkKey) {
            // Returns the value after incrementing, so the first event in a chunk since the last
            // clear returns 1 and a limit of 1500 is first exceeded by the 1501st.
            return ++counts.computeIfAbsent(world, w -> new HashMap<>())
                    .computeIfAbsent(chunkKey, k -> new int[1])[0];
        }

        void clear() {
            counts.clear();
        }
    }

    /**
     * Each guard has its own buckets, so hopper traffic never counts toward the redstone limit;
     * hopper moves and pickups share one.
     */
    private final Rate redstone = new Rate();
    private final Rate hoppers = new Rate();
    private final Rate tnt = new Rate();
    private final Rate itemSpawns = new Rate();
    private final Rate spawners = new Rate();

    // chunk -> epoch millis until which redstone is frozen there
    private final Map<UUID, Map<Long, Long>> locks = new HashMap<>();

    private boolean redstoneOn;
    private boolean hoppersOn;
    private boolean tntOn;
    private boolean explosionsOn;
    private boolean itemSpawnOn;
    private boolean spawningOn;

    /**
     * Base limits are not clamped here, but limit() never lets the effective value drop below 20.
     */
    private int redstoneLimit;
    private int lockSeconds;
    private int hopperLimit;
    private int tntLimit;
    private int explosionMax;
    private int itemSpawnLimit;
    private int spawnerLimit;

    private LagLevel explosionLevel;
    private LagLevel naturalLevel;
    private LagLevel spawnerLevel;

    public Guards(DorraNoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Lock time is clamped to at least one second and the explosion cap to at least ten blocks;
     * counters and existing locks are left as they are.
     */
    public void load() {
        FileConfiguration c = plugin.getConfig();
        redstoneOn = c.getBoolean("redstone.enabled", true);
        redstoneLimit = c.getInt("redstone.max-updates-per-second", 1500);
        lockSeconds = Math.max(1, c.getInt("redstone.lock-seconds", 20));
        hoppersOn = c.getBoolean("hoppers.enabled", true);
        hopperLimit = c.getInt("hoppers.max-transfers-per-second", 300);
        tntOn = c.getBoolean("tnt.enabled", true);
        tntLimit = c.getInt("tnt.max-primed-per-second", 400);
        explosionsOn = c.getBoolean("explosions.enabled", true);
        explosionLevel = LagLevel.parse(c.getString("explosions.trim-at-level"), LagLevel.HIGH);
        explosionMax = Math.max(10, c.getInt("explosions.max-blocks", 150));
        itemSpawnOn = c.getBoolean("item-spawn.enabled", true);
        itemSpawnLimit = c.getInt("item-spawn.max-per-second", 600);
        spawningOn = c.getBoolean("spawning.enabled", true);
        naturalLevel = LagLevel.parse(c.getString("spawning.block-natural-at-level"), LagLevel.HIGH);
        spawnerLevel = LagLevel.parse(c.getString("spawning.block-spawners-at-level"), LagLevel.CRITICAL);
        spawnerLimit = c.getInt("spawning.max-spawner-spawns-per-second", 40);
    }

    /** Called once per second: reset buckets, expire redstone locks. */
    public void tick() {
        // Clearing the buckets starts a fresh counting window, so a chunk's count reflects only
        // events since the previous call.
        redstone.clear();
        hoppers.clear();
        tnt.clear();
        itemSpawns.clear();
        spawners.clear();
        long now = System.currentTimeMillis();
        // Drops expired deadlines first, then any world map left empty, including maps emptied
        // when onRedstone removes a stale lock.
        locks.values().removeIf(m -> {
            m.values().removeIf(until -> until <= now);
            return m.isEmpty();
        });
    }

    /** Chunks currently frozen. */
    public int lockedChunks() {
        int n = 0;
        for (Map<Long, Long> m : locks.values()) {
            n += m.size();
        }
        return n;
    }

    public void unlockAll() {
        // Rate counters are untouched, so a busy chunk can be frozen again before the next tick.
        locks.clear();
    }

    static long chunkKey(int cx, int cz) {
        // Chunk x goes into the high 32 bits and chunk z into the low 32; masking z stops a
        // negative value's sign bits from overwriting x. For cx = 1, cz = -1 the key is
        // 0x00000001FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /** Scale a base limit by the current lag level (never below 20). */
    private int limit(int base) {
        // Example: base 1500 at a scale of 0.65 gives 975; base 40 at 0.45 gives 18, raised to 20.
        // The scale is read on every call, so a level change applies from the next event.
        return Math.max(20, (int) (base * plugin.monitor().scale()));
    }

    // ---------- redstone ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRedstone(BlockRedstoneEvent e) {
        // Events that leave the current unchanged are neither counted nor blocked.
        if (!redstoneOn || e.getOldCurrent() == e.getNewCurrent()) {
            return;
        }
        Block b = e.getBlock();
        // The shift divides by 16 rounding toward negative infinity, so block x = -1 falls in
        // chunk -1.
        int cx = b.getX() >> 4;
        int cz = b.getZ() >> 4;
        UUID world = b.getWorld().getUID();
        long key = chunkKey(cx, cz);

        // a frozen chunk keeps its circuit in the old state
        Map<Long, Long> worldLocks = locks.get(world);
        if (worldLocks != null) {
            Long until = worldLocks.get(key);
            if (until != null) {
                // The event is not cancelled; setting the new current to the old one keeps the
                // block in its previous state.
                if (until > System.currentTimeMillis()) {
                    e.setNewCurrent(e.getOldCurrent());
                    plugin.stats().redstoneBlocked++;
                    return;
                }
                // An expired lock is removed here and the event then goes on to be counted like
                // any other.
                worldLocks.remove(key);
            }
        }

        // Once the lock is stored, later events in the chunk return early in the lock branch
        // above, so the warning and staff message go out once per freeze.
        if (redstone.hit(world, key) > limit(redstoneLimit)) {
            locks.computeIfAbsent(world, w -> new HashMap<>())
                    .put(key, System.currentTimeMillis() + lockSeconds * 1000L);
            e.setNewCurrent(e.getOldCurrent());
            plugin.stats().redstoneBlocked++;
            plugin.stats().redstoneLocks++;
            String msg = plugin.message("redstone-frozen")
                    .replace("{world}", b.getWorld().getName())
                    .replace("{x}", String.valueOf(cx))
                    .replace("{z}", String.valueOf(cz))
                    .replace("{s}", String.valueOf(lockSeconds));
            plugin.getLogger().warning("Redstone frozen in " + b.getWorld().getName()
                    + " chunk [" + cx + ", " + cz + "] (~" + b.getX() + ", " + b.getY()
                    + ", " + b.getZ() + ") for " + lockSeconds + "s");
            plugin.notifyStaff(msg);
        }
    }

    // ---------- hoppers ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent e) {
        // Only transfers started by a hopper are counted, keyed by the hopper's chunk.
        if (!hoppersOn || e.getInitiator().getType() != InventoryType.HOPPER) {
            return;
        }
        Location l = e.getInitiator().getLocation();
        // An inventory with no location or world cannot be mapped to a chunk, so its transfer
        // passes.
        if (l == null || l.getWorld() == null) {
            return;
        }
        if (hoppers.hit(l.getWorld().getUID(), chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4)) > limit(hopperLimit)) {
            e.setCancelled(true);
            plugin.stats().hoppersBlocked++;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (!hoppersOn) {
            return;
        }
        // Pickups count into the same hopper bucket as moves; the inventory type is not checked
        // here.
        Location l = e.getInventory().getLocation();
        if (l == null || l.getWorld() == null) {
            return;
        }
        if (hoppers.hit(l.getWorld().getUID(), chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4)) > limit(hopperLimit)) {
            e.setCancelled(true);
            plugin.stats().hoppersBlocked++;
        }
    }

    // ---------- TNT ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent e) {
        // Only primed TNT entities are counted; any other spawned entity returns at once.
        if (!tntOn || !(e.getEntity() instanceof TNTPrimed)) {
            return;
        }
        Location l = e.getLocation();
        if (tnt.hit(l.getWorld().getUID(), chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4)) > limit(tntLimit)) {
            e.setCancelled(true);
            plugin.stats().tntBlocked++;
        }
    }

    // ---------- explosions ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        trim(e.blockList());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        trim(e.blockList());
    }

    private void trim(List<Block> blocks) {
        if (!explosionsOn || !plugin.monitor().level().atLeast(explosionLevel)) {
            return;
        }
        // Example: a cap of 150 at a 0.65 scale allows 97 blocks; the floor keeps at least 10.
        int max = Math.max(10, (int) (explosionMax * plugin.monitor().scale()));
        if (blocks.size() > max) {
            // Clearing the tail view removes entries from the event's own block list, keeping the
            // first max blocks; the removed blocks are not destroyed by the explosion.
            blocks.subList(max, blocks.size()).clear();
            plugin.stats().explosionsTrimmed++;
        }
    }

    // ---------- item spawn floods ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent e) {
        if (!itemSpawnOn) {
            return;
        }
        Location l = e.getLocation();
        if (itemSpawns.hit(l.getWorld().getUID(), chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4)) > limit(itemSpawnLimit)) {
            e.setCancelled(true);
            plugin.stats().itemSpawnsBlocked++;
        }
    }

    // ---------- mob farms & natural spawning ----------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        if (!spawningOn) {
            return;
        }
        LagLevel level = plugin.monitor().level();
        // The level is read once so both cases compare against the same value.
        switch (e.getSpawnReason()) {
            case NATURAL -> {
                // Natural spawns have no rate limit; they are all cancelled while the level is at
                // or above the configured one.
                if (level.atLeast(naturalLevel)) {
                    e.setCancelled(true);
                    plugin.stats().mobSpawnsBlocked++;
                }
            }
            case SPAWNER, TRIAL_SPAWNER -> {
                Location l = e.getLocation();
                // At or above this level every spawner spawn is cancelled; below it the per-chunk
                // rate applies.
                boolean blockedByLevel = level.atLeast(spawnerLevel);
                // spawns blocked by level are not counted against the rate
                boolean overLimit = !blockedByLevel && spawners.hit(l.getWorld().getUID(),
                        chunkKey(l.getBlockX() >> 4, l.getBlockZ() >> 4)) > limit(spawnerLimit);
                if (blockedByLevel || overLimit) {
                    e.setCancelled(true);
                    plugin.stats().mobSpawnsBlocked++;
                }
            }
            default -> {
                // eggs, commands, breeding, dispensers: untouched
            }
        }
    }
}
