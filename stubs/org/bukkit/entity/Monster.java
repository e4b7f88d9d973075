// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class Monster extends Mob implements Enemy {

    public Monster(EntityType type) {
        super(type);
    }
}
