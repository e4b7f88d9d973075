// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class WaterMob extends Mob {

    public WaterMob(EntityType type) {
        super(type);
    }
}
