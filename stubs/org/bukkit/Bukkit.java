// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit;

import java.util.List;

import net.kyori.adventure.text.Component;

/** Static access to the one running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server server) {
        // Overwrites any earlier server; Bukkit throws once one is set.
        Bukkit.server = server;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /** The server's reading of MSPT. */
    public static double getAverageTickTime() {
        return server.getAverageTickTime();
    }

    public static void broadcast(Component message) {
        server.broadcast(message, null);
    }

    public static void broadcast(Component message, String permission) {
        server.broadcast(message, permission);
    }
}
