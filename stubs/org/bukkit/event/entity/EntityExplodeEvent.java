// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

/** An explosion; only the blocks left in blockList() are destroyed. */
public class EntityExplodeEvent extends CancellableEvent {

    private final List<Block> blocks;

    public EntityExplodeEvent(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }
}
