// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.block;

/** A tile entity, such as a chest or furnace. */
public class BlockState {
}
