/*
 * Checks the rules beneath the commands, timers and guards: which mobs are never culled or paused,
 * how spawner blocking interacts with the spawner rate, the bounds on tuned distances, lock expiry
 * and chunk keys for negative coordinates. Each test sets only the config values it needs, then
 * raises the level through MSPT or fires events by hand.
 */
package dev.dorrano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules that the commands, timers and guards rest on. */
class RulesTest extends Booted {

    /**
     * A wolf that always reports tamed, so it checks the protection for tamed animals.
     */
    static final class Wolf extends Animals implements Tameable {
        Wolf() {
            super(EntityType.WOLF);
        }

        @Override
        public boolean isTamed() {
            return true;
        }
    }

    /**
     * A monster marked as a boss.
     */
    static final class Wither extends Monster implements Boss {
        Wither() {
            super(EntityType.WITHER);
        }
    }

    @Test
    void protectedMobsAreNeverCulledOrPaused() throws Exception {
        config("entities.mob-cull.limits.hostile", 1, "entities.mob-cull.limits.animal", 1);
        List<Mob> kept = new ArrayList<>(List.of(new Wolf(), new Wolf(), new Wither(),
                new Monster(EntityType.ZOMBIE), new Monster(EntityType.ZOMBIE), new Monster(EntityType.ZOMBIE)));
        // A custom name, a leash and carrying a rider must each protect a zombie; the rider itself
        // is checked too.
        kept.get(3).customName(Component.text("Bob"));
        kept.get(4).setLeashHolder(staff);
        Mob rider = new Monster(EntityType.ZOMBIE);
        kept.get(5).addPassenger(rider);
        kept.add(rider);
        // All protected mobs stand 200 blocks out and are aged 1000 ticks, older than any other,
        // so only protection keeps them.
        kept.forEach(m -> world.spawn(m, 200, 64, 200).setTicksLived(1000));
        Mob oldest = world.spawn(new Monster(EntityType.ZOMBIE), 201, 64, 200);
        oldest.setTicksLived(900);
        Mob plain = world.spawn(new Monster(EntityType.ZOMBIE), 202, 64, 200);

        mspt(45);
        assertTrue(kept.stream().allMatch(m -> m.isValid() && m.isAware()));
        // With a hostile limit of 1 only the two unprotected zombies compete: the older goes, the
        // younger stays but is paused at ELEVATED.
        assertFalse(oldest.isValid());
        assertTrue(plain.isValid());
        assertFalse(plain.isAware());
    }

    @Test
    void spawnerSpawnsBlockedByLevelDoNotCountAgainstTheRate() throws Exception {
        config("spawning.max-spawner-spawns-per-second", 20, "spawning.block-spawners-at-level", "NORMAL");
        Mob mob = world.spawn(new Monster(EntityType.ZOMBIE), 40, 64, 40);
        // With blocking from NORMAL, all 25 trial-spawner spawns are cancelled despite the rate of
        // 20.
        assertEquals(25, cancelled(25, () -> new CreatureSpawnEvent(mob, SpawnReason.TRIAL_SPAWNER)));
        config("spawning.block-spawners-at-level", "CRITICAL");
        // With no ticks between batches, 21 − 20 = 1 cancelled shows the 25 blocked spawns used
        // none of the budget.
        assertEquals(1, cancelled(21, () -> new CreatureSpawnEvent(mob, SpawnReason.SPAWNER)));
    }

    @Test
    void tuningIsCappedAtTheBaselineAndFlooredAtTwo() throws Exception {
        World small = server.createWorld("small");
        small.setViewDistance(6);
        // Asks for simulation distance 1 at HIGH; both worlds end at the floor of 2.
        config("tuning.simulation-distance.high", 1);
        mspt(55);
        assertEquals(8, world.getViewDistance());
        // The small world's 6 is below the HIGH value of 8 and stays 6, never raised.
        assertEquals(6, small.getViewDistance());
        assertEquals(2, world.getSimulationDistance());
        assertEquals(2, small.getSimulationDistance());
    }

    @Test
    void redstoneLockExpires() throws Exception {
        config("redstone.max-updates-per-second", 20, "redstone.lock-seconds", 1);
        Block block = new Block(world, 5, 64, 5);
        for (int i = 0; i < 21; i++) {
            server.getPluginManager().callEvent(new BlockRedstoneEvent(block, 0, 15));
        }
        ticks(20);
        // Waits 1.1 s of real time, past the 1-second lock.
        Thread.sleep(1100);
        BlockRedstoneEvent after = new BlockRedstoneEvent(block, 0, 15);
        server.getPluginManager().callEvent(after);
        assertEquals(15, after.getNewCurrent());
    }

    @Test
    void negativeCoordinatesKeepTheirOwnChunk() {
        // x goes into the high 32 bits and z's 32 bits below it without sign extension: x 1, z −1
        // gives 1 then FFFFFFFF.
        assertEquals(0x00000001FFFFFFFFL, Guards.chunkKey(1, -1));
        // Swapped negative coordinates must give different keys.
        assertNotEquals(Guards.chunkKey(-1, 0), Guards.chunkKey(0, -1));
        // one block apart, but x -0.5 lies in chunk -1, so the two never merge
        Item west = world.spawn(new Item(new ItemStack(Material.STONE, 1)), -0.5, 64, 40);
        Item east = world.spawn(new Item(new ItemStack(Material.STONE, 1)), 0.5, 64, 40);
        cmd("dorrano optimize");
        // Each stone keeps its own stack, unmerged.
        assertTrue(west.isValid() && east.isValid());
    }
}
