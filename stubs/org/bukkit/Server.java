// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Worlds, commands, plug-ins and the tick loop; the console prints plain text. */
public final class Server {

    private final List<World> worlds = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private double averageTickTime;

    public Server() {
        Bukkit.setServer(this);
    }

    public World createWorld(String name) {
        World w = new World(name);
        worlds.add(w);
        return w;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Map<String, PluginCommand> getCommandMap() {
        return commands;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public double getAverageTickTime() {
        return averageTickTime;
    }

    /**
     * Holds whatever was set last; Paper measures MSPT from real ticks.
     */
    public void setAverageTickTime(double mspt) {
        averageTickTime = mspt;
    }

    /** Runs a console line such as "dorrano status" or "/dorrano status"; false if no such command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand cmd = getPluginCommand(parts[0]);
        return cmd != null && cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** One server tick: every entity ages by one tick, then due tasks run. */
    public void tick() {
        for (World w : worlds) {
            for (Entity e : w.getEntities()) {
                e.setTicksLived(e.getTicksLived() + 1);
            }
        }
        scheduler.tick();
    }

    /** Sends to the console and to every player holding the permission (all players when null). */
    public void broadcast(Component message, String permission) {
        console.sendMessage(message);
        for (World w : worlds) {
            for (Player p : w.getPlayers()) {
                if (permission == null || p.hasPermission(permission)) {
                    p.sendMessage(message);
                }
            }
        }
    }
}
