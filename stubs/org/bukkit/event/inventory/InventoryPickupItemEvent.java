// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

/** An inventory, such as a hopper, picking up a ground item. */
public class InventoryPickupItemEvent extends CancellableEvent {

    private final Inventory inventory;

    public InventoryPickupItemEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
