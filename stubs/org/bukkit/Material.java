// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit;

public enum Material {
    STONE(64),
    DIAMOND(64),
    ENDER_PEARL(16);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
