// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** A block's inventory; the location is null for one with no block. */
public class Inventory {

    private final InventoryType type;
    private final Location location;

    public Inventory(InventoryType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public InventoryType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }
}
