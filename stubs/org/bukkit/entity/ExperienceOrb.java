// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public class ExperienceOrb extends Entity {

    public ExperienceOrb() {
        super(EntityType.EXPERIENCE_ORB);
    }
}
