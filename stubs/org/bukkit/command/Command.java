// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.command;

public abstract class Command {
}
