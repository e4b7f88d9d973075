// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

public enum EntityType {
    ITEM,
    EXPERIENCE_ORB,
    ARROW,
    TNT,
    PLAYER,
    ZOMBIE,
    WITHER,
    COW,
    WOLF,
    BAT,
    SQUID,
    VILLAGER
}
