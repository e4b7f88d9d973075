// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class AbstractVillager extends Mob {

    public AbstractVillager(EntityType type) {
        super(type);
    }
}
