// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

/** An item moving between inventories, started by the initiator. */
public class InventoryMoveItemEvent extends CancellableEvent {

    private final Inventory initiator;

    public InventoryMoveItemEvent(Inventory initiator) {
        this.initiator = initiator;
    }

    public Inventory getInitiator() {
        return initiator;
    }
}
