// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class AbstractArrow extends Entity {

    private final boolean inBlock;

    /** An arrow stuck in a block, or still in flight. */
    public AbstractArrow(boolean inBlock) {
        super(EntityType.ARROW);
        this.inBlock = inBlock;
    }

    public boolean isInBlock() {
        return inBlock;
    }

    public boolean isOnGround() {
        return inBlock;
    }
}
