// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

/** A mob with AI that can be paused. */
public class Mob extends Entity {

    private boolean aware = true;
    private Entity leashHolder;

    public Mob(EntityType type) {
        super(type);
    }

    public boolean isAware() {
        return aware;
    }

    public void setAware(boolean aware) {
        this.aware = aware;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public void setLeashHolder(Entity holder) {
        leashHolder = holder;
    }
}
