// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** An entity about to spawn where it stands. */
public class EntitySpawnEvent extends CancellableEvent {

    private final Entity entity;

    public EntitySpawnEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return entity.getLocation();
    }
}
