// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

/** Spawn categories with the default per-world limits; MISC has none. */
public enum SpawnCategory {
    MONSTER(70),
    ANIMAL(10),
    AMBIENT(15),
    MISC(-1);

    public final int defaultLimit;

    SpawnCategory(int defaultLimit) {
        this.defaultLimit = defaultLimit;
    }
}
