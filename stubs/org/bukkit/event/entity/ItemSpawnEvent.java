// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {

    public ItemSpawnEvent(Item item) {
        super(item);
    }
}
