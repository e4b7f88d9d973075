// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.entity;

import org.bukkit.entity.Mob;

public class CreatureSpawnEvent extends EntitySpawnEvent {

    public enum SpawnReason {
        NATURAL,
        SPAWNER,
        TRIAL_SPAWNER,
        EGG
    }

    private final SpawnReason reason;

    public CreatureSpawnEvent(Mob mob, SpawnReason reason) {
        super(mob);
        this.reason = reason;
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }
}
