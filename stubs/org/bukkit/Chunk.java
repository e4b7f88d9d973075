// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** A loaded chunk: the world's entities standing in it and the tile entities placed in it. */
public final class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final List<BlockState> tiles = new ArrayList<>();

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    public BlockState[] getTileEntities(boolean useSnapshot) {
        // useSnapshot is ignored; Paper returns live states when it is false.
        return tiles.toArray(new BlockState[0]);
    }

    public void addTileEntity(BlockState state) {
        tiles.add(state);
    }
}
