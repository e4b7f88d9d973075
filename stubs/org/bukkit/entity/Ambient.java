// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class Ambient extends Mob {

    public Ambient(EntityType type) {
        super(type);
    }
}
