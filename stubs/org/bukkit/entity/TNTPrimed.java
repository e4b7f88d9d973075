// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class TNTPrimed extends Entity {

    public TNTPrimed() {
        super(EntityType.TNT);
    }
}
