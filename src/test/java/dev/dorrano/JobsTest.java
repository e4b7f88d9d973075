/*
 * Exercises each command, timer and guard of the plug-in on the in-memory server from Booted,
 * checking what players are sent, which entities stay valid or aware, the world's distances and
 * spawn limits, and how fired events end. Each test builds its scene with the item and zombie
 * helpers and often rewrites settings through config, which also reloads. It drives the lag level
 * by setting the average tick time and running ticks. Going by these tests, a level is reached
 * after two one-second samples, and each step down takes eight low seconds, so tick counts are
 * picked around those boundaries.
 */
package dev.dorrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpawnCategory;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** One test for each thing the plug-in does, run on the stand-in server. */
class JobsTest extends Booted {

    /**
     * Spawns one stack at height 64 and sets its age in ticks, because clearing and capping pick
     * items by age.
     */
    Item item(Material type, int amount, double x, double z, int age) {
        Item it = world.spawn(new Item(new ItemStack(type, amount)), x, 64, z);
        it.setTicksLived(age);
        return it;
    }

    /**
     * Spawns a zombie at height 64 with a set age; culling removes the oldest mobs first.
     */
    Mob zombie(double x, double z, int age) {
        Mob m = world.spawn(new Monster(EntityType.ZOMBIE), x, 64, z);
        m.setTicksLived(age);
        return m;
    }

    @Test
    void enableWritesConfigOnceAndDisableStopsAndRestores() throws Exception {
        Mob far = zombie(200, 0, 0);
        // 55 ms reaches HIGH, which here lowers view distance from 10 to 8 and pauses a mob 200
        // blocks from the only player.
        mspt(55);
        assertEquals(8, world.getViewDistance());
        assertFalse(far.isAware());

        // Disabling must wake paused mobs and put distances and spawn limits back to the values
        // the world had before.
        server.getPluginManager().disablePlugin(plugin);
        assertTrue(far.isAware());
        assertEquals(10, world.getViewDistance());
        assertEquals(10, world.getSimulationDistance());
        assertEquals(70, world.getSpawnLimit(SpawnCategory.MONSTER));
        // Ten more seconds of ticks give any task left scheduled by the plug-in a chance to run.
        ticks(200);
        assertTrue(far.isAware(), "no optimizer pass after disable");

        // a second start keeps the edited file
        Files.writeString(plugins.resolve("DorraNo/config.yml"), "messages:\n  cleared: 'Swept {n}'\n");
        // The new Server replaces the static server in Bukkit; loading from the same folder must
        // keep the edited file, so the broadcast uses the new cleared text while the reply to the
        // sender keeps its own wording.
        Server again = new Server();
        World w = again.createWorld("world");
        again.getPluginManager().enablePlugin(again.getPluginManager().loadPlugin(plugins.toFile()));
        // This player holds no permission, yet the clear command still runs and reaches it.
        Player p = w.spawn(new Player(), 0, 64, 0);
        again.dispatchCommand(p, "dorrano clear");
        assertEquals(List.of("Swept 0", "Cleared 0 entities."), p.messages());
    }

    @Test
    void statusShowsLevelCountsAndCounters() {
        // The staff player stands in chunk 0,0 and this zombie in chunk 1,1, giving two entities
        // in two loaded chunks.
        zombie(20, 20, 0);
        List<String> out = cmd("dorrano");
        assertTrue(out.get(1).startsWith("Level: NORMAL | TPS: 20.0 | MSPT: 0.0"), out.get(1));
        assertTrue(out.get(2).endsWith("Entities: 2 | Chunks: 2"), out.get(2));
        assertEquals("Throttled mobs: 0 | Locked chunks: 0", out.get(3));
        // The bare command and status must print the same number of lines.
        assertEquals(out.size(), cmd("dorrano status").size());
    }

    @Test
    void chunksListsTheEightHeaviest() {
        for (int i = 0; i < 3; i++) {
            // Three zombies at x 40, z 8 fall in chunk 2,0.
            zombie(40, 8, 0);
        }
        // One zombie in chunk 1,0, which also gets three tile entities below.
        zombie(24, 8, 0);
        for (int i = 0; i < 3; i++) {
            world.getChunkAt(1, 0).addTileEntity(new BlockState());
        }
        for (int cx = 3; cx < 10; cx++) {
            // Seven more chunks, 3,0 to 9,0, each with one zombie at x cx × 16 + 1.
            zombie(cx * 16 + 1, 1, 0);
        }
        // Loads an empty chunk as well, for eleven loaded chunks, more than the eight the command
        // lists.
        world.getChunkAt(-4, -4);
        List<String> out = cmd("dorrano chunks");
        // One header line plus eight ranked rows.
        assertEquals(9, out.size());
        // Three entities must outrank one entity plus three tile entities; the block corner is 2 ×
        // 16 = 32, 0.
        assertEquals("1. world [2, 0] entities 3, tiles 0 (block 32, 0)", out.get(1));
        assertTrue(out.get(2).startsWith("2. world [1, 0] entities 1, tiles 3"), out.get(2));
    }

    @Test
    void clearRemovesOldUnnamedUnprotectedItemsAndStuckArrows() throws Exception {
        // The protected name is lower case, yet the DIAMOND item must survive; the reload reply is
        // not checked.
        config("entities.protected-items", List.of("diamond"));
        // Ages 100 and 99 fall on either side of the age cut-off the sweep uses here: only the
        // older stone goes.
        Item old = item(Material.STONE, 1, 40, 40, 100);
        Item young = item(Material.STONE, 1, 60, 40, 99);
        Item named = item(Material.STONE, 1, 80, 40, 100);
        named.customName(Component.text("loot"));
        Item kept = item(Material.DIAMOND, 1, 100, 40, 100);
        // The flag marks an arrow stuck in the ground; it and the old stone are the two removed.
        AbstractArrow stuck = world.spawn(new AbstractArrow(true), 120, 64, 40);
        AbstractArrow flying = world.spawn(new AbstractArrow(false), 140, 64, 40);
        ExperienceOrb orb = world.spawn(new ExperienceOrb(), 160, 64, 40);
        // Age 500 puts the flying arrow and the orb well past the item cut-off, so only their kind
        // keeps them.
        List.of(stuck, flying, orb).forEach(e -> e.setTicksLived(500));

        // The first line is the broadcast with the plug-in prefix, the second the reply to the
        // sender.
        assertEquals(List.of("[DorraNo] Cleared 2 entities.", "Cleared 2 entities."), cmd("dorrano clear"));
        assertFalse(old.isValid());
        assertFalse(stuck.isValid());
        assertTrue(young.isValid() && named.isValid() && kept.isValid() && flying.isValid() && orb.isValid());
    }

    @Test
    void timedCleanerWarnsThenSweepsAndEmergencyRunsOncePerMinute() throws Exception {
        // A 10-second cycle with one warning 5 seconds before the sweep.
        config("cleaner.interval-seconds", 10, "cleaner.warnings", List.of(5));
        Item first = item(Material.STONE, 1, 40, 40, 100);
        // After 5 seconds only the warning has been sent, and the stone is still there.
        ticks(100);
        assertEquals(List.of("[DorraNo] Ground items will be cleared in 5 seconds."), staff.messages());
        assertTrue(first.isValid());
        ticks(100);
        assertFalse(first.isValid());
        assertEquals("[DorraNo] Cleared 1 entities.", staff.messages().get(1));

        // A 600-second interval stops the timer sweeping for the rest of the test, so each removal
        // below comes from the emergency path.
        config("cleaner.interval-seconds", 600);
        Item second = item(Material.STONE, 1, 40, 40, 100);
        // The stone, now 140 ticks old, is removed when the level rises into CRITICAL.
        mspt(80);
        assertFalse(second.isValid(), "emergency sweep on rising into CRITICAL");
        Item third = item(Material.STONE, 1, 40, 40, 100);
        server.setAverageTickTime(55);
        // Eight one-second samples at 55 ms drop CRITICAL by one step to HIGH, so the next spike
        // can rise into CRITICAL again.
        ticks(20 * 8);
        assertEquals(LagLevel.HIGH, plugin.monitor().level());
        mspt(80);
        assertEquals(LagLevel.CRITICAL, plugin.monitor().level());
        // About 200 ticks, 10 seconds, separate the two rises, well inside a minute.
        assertTrue(third.isValid(), "second emergency within a minute");
    }

    @Test
    void optimizeMergesCapsItemsAndCullsOldestMobs() throws Exception {
        // Caps of 8 items per chunk and 2 hostile mobs keep the expected removals few enough to
        // count by hand.
        config("entities.item-limit-per-chunk", 8, "entities.mob-cull.limits.hostile", 2);
        // Stones one block apart merge into a: 30 + 20 = 50, and b is removed.
        Item a = item(Material.STONE, 30, 33, 33, 0);
        Item b = item(Material.STONE, 20, 34, 33, 0);
        // Diamonds next to the stones stay a separate stack of 5.
        Item other = item(Material.DIAMOND, 5, 33, 34, 0);
        // Ender pearls stack to 16, so 10 + 10 fills pa to 16 and leaves 4 in pb, which stays.
        Item pa = item(Material.ENDER_PEARL, 10, 36, 36, 0);
        Item pb = item(Material.ENDER_PEARL, 10, 36, 37, 0);
        List<Item> crowd = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten stones 4 blocks apart on a grid from 64.5 up to 76.5 by 72.5, all in chunk 4,4;
            // ages 1000 to 1009 make the last two the oldest, and the cap of 8 removes those two.
            crowd.add(item(Material.STONE, 1, 64.5 + (i % 4) * 4, 64.5 + (i / 4) * 4, 1000 + i));
        }
        // Three hostile mobs against a limit of 2: the oldest, z2 at 30 ticks, is culled.
        Mob z1 = zombie(100, 100, 10);
        Mob z2 = zombie(101, 100, 30);
        Mob z3 = zombie(102, 100, 20);

        // cmd runs no ticks, so ages and the NORMAL level stay as set above during the pass.
        assertEquals(List.of("Optimization pass complete."), cmd("dorrano optimize"));
        assertEquals(50, a.getItemStack().getAmount());
        assertFalse(b.isValid());
        assertEquals(5, other.getItemStack().getAmount());
        assertEquals(16, pa.getItemStack().getAmount());
        assertEquals(4, pb.getItemStack().getAmount());
        assertTrue(pb.isValid());
        assertFalse(crowd.get(9).isValid() || crowd.get(8).isValid());
        assertTrue(crowd.subList(0, 8).stream().allMatch(Item::isValid));
        assertFalse(z2.isValid());
        assertTrue(z1.isValid() && z3.isValid());
    }

    @Test
    void farMobsPausedAtLevelAndWokenNearPlayersWithHysteresis() {
        Mob far = zombie(50.5, 0.5, 0);
        Mob near = zombie(30.5, 0.5, 0);
        cmd("dorrano optimize");
        assertTrue(far.isAware(), "NORMAL is below the min level");
        mspt(45); // ELEVATED: far = 48 * 0.85 = 40.8, wake under 32.8
        assertFalse(far.isAware());
        assertTrue(far.getScoreboardTags().contains(EntityOptimizer.TAG));
        // near stands 30 blocks from the player, inside the 40.8 pause distance.
        assertTrue(near.isAware());
        assertTrue(cmd("dorrano").get(3).startsWith("Throttled mobs: 1"));
        // Moving the player changes only the distances; cmd runs no ticks, so the level stays
        // ELEVATED.
        staff.teleport(new Location(world, 14.5, 64, 0.5));
        cmd("dorrano optimize");
        assertFalse(far.isAware(), "36 blocks is inside the hysteresis band");
        // From 18.5 the mob is 32 blocks away, under the 32.8 wake distance, so it wakes and loses
        // its tag.
        staff.teleport(new Location(world, 18.5, 64, 0.5));
        cmd("dorrano optimize");
        assertTrue(far.isAware());
        assertTrue(far.getScoreboardTags().isEmpty());
    }

    @Test
    void redstoneFloodFreezesChunkAndUnlockReleases() throws Exception {
        config("redstone.max-updates-per-second", 20);
        Block block = new Block(world, 5, 64, 5);
        List<BlockRedstoneEvent> events = new ArrayList<>();
        // Twenty-two updates on one block in chunk 0,0 with no tick between: the first 20 pass,
        // the 21st trips the freeze and is zeroed like the 22nd.
        for (int i = 0; i < 22; i++) {
            events.add(new BlockRedstoneEvent(block, 0, 15));
            server.getPluginManager().callEvent(events.get(i));
        }
        assertEquals(15, events.get(19).getNewCurrent());
        assertEquals(0, events.get(20).getNewCurrent());
        assertEquals(0, events.get(21).getNewCurrent());
        assertEquals(List.of("[DorraNo] Redstone frozen in world chunk [0, 0] for 20s."), staff.messages());
        // Block x −5 floors into chunk −1, which has its own count and lock.
        BlockRedstoneEvent elsewhere = new BlockRedstoneEvent(new Block(world, -5, 64, 5), 0, 15);
        server.getPluginManager().callEvent(elsewhere);
        assertEquals(15, elsewhere.getNewCurrent());

        // A second of ticks later the chunk is still locked, in line with the 20 s the notice
        // gave.
        ticks(20);
        BlockRedstoneEvent held = new BlockRedstoneEvent(block, 0, 15);
        server.getPluginManager().callEvent(held);
        assertEquals(0, held.getNewCurrent());
        assertTrue(cmd("dorrano").get(3).endsWith("Locked chunks: 1"));
        // Unlock clears every lock, so the same block passes current again.
        assertEquals(List.of("All redstone locks released."), cmd("dorrano unlock"));
        BlockRedstoneEvent freed = new BlockRedstoneEvent(block, 0, 15);
        server.getPluginManager().callEvent(freed);
        assertEquals(15, freed.getNewCurrent());
    }

    @Test
    void reloadWakesMobsAndRereadsTheFile() throws Exception {
        Mob far = zombie(200, 0, 0);
        // 45 ms reaches ELEVATED, enough to pause a mob 200 blocks out.
        mspt(45);
        assertFalse(far.isAware());
        // config returns the reload reply; the reload must also wake the paused mob.
        assertEquals(List.of("Configuration reloaded."), config("messages.cleared", "Swept {n}."));
        assertTrue(far.isAware());
        // The first line of clear is the broadcast, now with the reread text.
        assertEquals("Swept 0.", cmd("dorrano clear").get(0));
    }

    @Test
    void usageAndTabCompletion() {
        // An unknown subcommand gets only the usage line.
        assertEquals(List.of("/dorrano status|chunks|clear|optimize|unlock|reload"), cmd("dorrano nope"));
        var cmd = server.getPluginCommand("dorrano");
        // Upper-case C still matches chunks and clear, in the usage order.
        assertEquals(List.of("chunks", "clear"), cmd.tabComplete(staff, "dorrano", new String[] {"C"}));
        // Past the first argument nothing is offered.
        assertEquals(List.of(), cmd.tabComplete(staff, "dorrano", new String[] {"clear", ""}));
    }

    @Test
    void monitorEscalatesStraightToTargetAndRelaxesOneLevelPerStreak() {
        Player guest = world.spawn(new Player(), 0, 64, 0);
        server.setAverageTickTime(80);
        // One 80 ms sample leaves NORMAL; the second jumps straight to CRITICAL, skipping ELEVATED
        // and HIGH.
        ticks(20);
        assertEquals(LagLevel.NORMAL, plugin.monitor().level());
        ticks(20);
        assertEquals(LagLevel.CRITICAL, plugin.monitor().level());
        // the emergency sweep reaches every player, the level notice only staff
        assertEquals(List.of("[DorraNo] Cleared 0 entities.", "[DorraNo] Lag level raised to CRITICAL."),
                staff.messages());
        assertEquals(List.of("[DorraNo] Cleared 0 entities."), guest.messages());

        server.setAverageTickTime(0);
        // Seven low seconds are not enough; the eighth drops one step.
        ticks(20 * 7);
        assertEquals(LagLevel.CRITICAL, plugin.monitor().level());
        ticks(20);
        assertEquals(LagLevel.HIGH, plugin.monitor().level());
        assertEquals("[DorraNo] Lag level lowered to HIGH.", staff.messages().get(2));
        // Eight more low seconds drop one more step.
        ticks(20 * 8);
        assertEquals(LagLevel.ELEVATED, plugin.monitor().level());
    }

    @Test
    void guardsCapFloodsTrimExplosionsAndBlockSpawns() throws Exception {
        config("hoppers.max-transfers-per-second", 20, "tnt.max-primed-per-second", 20,
                "item-spawn.max-per-second", 20, "spawning.max-spawner-spawns-per-second", 20);
        Location at = new Location(world, 40, 64, 40);
        Inventory hopper = new Inventory(InventoryType.HOPPER, at);
        // Moves out of a dropper are not counted; the hopper's 15 moves and 10 pickups share one
        // budget of 20, so 25 − 20 = 5 are cancelled.
        assertEquals(0, cancelled(30, () -> new InventoryMoveItemEvent(new Inventory(InventoryType.DROPPER, at))));
        assertEquals(5, cancelled(15, () -> new InventoryMoveItemEvent(hopper))
                + cancelled(10, () -> new InventoryPickupItemEvent(hopper)));
        // Zombie spawns are outside the primed-TNT limit.
        assertEquals(0, cancelled(30, () -> new EntitySpawnEvent(world.spawn(new Monster(EntityType.ZOMBIE), 40, 64, 40))));
        // 22 primed TNT against 20 a second: 2 cancelled.
        assertEquals(2, cancelled(22, () -> new EntitySpawnEvent(world.spawn(new TNTPrimed(), 40, 64, 40))));
        // 23 item spawns against 20 a second: 3 blocked, the number the status line reports.
        assertEquals(3, cancelled(23, () -> new ItemSpawnEvent(item(Material.STONE, 1, 40, 40, 0))));
        Mob mob = zombie(40, 40, 0);
        assertEquals(0, cancelled(5, () -> new CreatureSpawnEvent(mob, SpawnReason.NATURAL)));
        List<Block> blocks = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            blocks.add(new Block(world, i, 60, 0));
        }
        // At NORMAL a 200-block explosion is left whole.
        EntityExplodeEvent calm = new EntityExplodeEvent(new ArrayList<>(blocks));
        server.getPluginManager().callEvent(calm);
        assertEquals(200, calm.blockList().size());

        mspt(55); // HIGH
        // At HIGH every natural spawn is cancelled while egg spawns pass; spawner spawns are held
        // to 20 a second, 22 − 20 = 2.
        assertEquals(5, cancelled(5, () -> new CreatureSpawnEvent(mob, SpawnReason.NATURAL)));
        assertEquals(0, cancelled(5, () -> new CreatureSpawnEvent(mob, SpawnReason.EGG)));
        assertEquals(2, cancelled(22, () -> new CreatureSpawnEvent(mob, SpawnReason.SPAWNER)));
        EntityExplodeEvent big = new EntityExplodeEvent(new ArrayList<>(blocks));
        BlockExplodeEvent bed = new BlockExplodeEvent(new ArrayList<>(blocks));
        server.getPluginManager().callEvent(big);
        server.getPluginManager().callEvent(bed);
        // Both explosion kinds keep only the first 97 of 200 blocks, in order; these two events
        // are the trimmed count of 2.
        assertEquals(97, big.blockList().size());
        assertEquals(blocks.subList(0, 97), bed.blockList());
        assertTrue(cmd("dorrano").get(7).endsWith("explosions trimmed 2, item spawns blocked 3"));
    }

    @Test
    void tuningLowersPerLevelAndRestoresAtNormal() {
        mspt(55);
        assertEquals(8, world.getViewDistance());
        assertEquals(6, world.getSimulationDistance());
        assertEquals(46, world.getSpawnLimit(SpawnCategory.MONSTER));
        assertEquals(7, world.getSpawnLimit(SpawnCategory.ANIMAL));
        // MISC keeps its −1 default and is not lowered.
        assertEquals(-1, world.getSpawnLimit(SpawnCategory.MISC));
        server.setAverageTickTime(0);
        // Sixteen low seconds step HIGH to ELEVATED to NORMAL, eight each, and NORMAL restores
        // every value.
        ticks(20 * 16);
        assertEquals(LagLevel.NORMAL, plugin.monitor().level());
        assertEquals(10, world.getViewDistance());
        assertEquals(10, world.getSimulationDistance());
        assertEquals(70, world.getSpawnLimit(SpawnCategory.MONSTER));
        assertEquals(10, world.getSpawnLimit(SpawnCategory.ANIMAL));
    }
}
