/*
 * Bootstraps the plugin. On enable it saves the default config and builds the five subsystems. It
 * registers the guard listener and the /dorrano command. It then starts a one-second timer that
 * samples the monitor and ticks guards and cleaner, plus a second timer that runs the entity
 * optimizer at a configured interval. Level changes passed to onLevelChange retune worlds, force
 * an optimizer pass when lag rises, and notify staff. Reload goes through stop() then start(), so
 * every scheduled task is cancelled before new ones are created, and the single Stats instance is
 * shared with subsystems through stats().
 */
package dev.dorrano;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DorraNoPlugin extends JavaPlugin implements CommandExecutor, TabCompleter {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Subcommand names in the order shown by the usage line and offered by tab completion; status
     * has no case of its own and is reached through the default branch of the switch.
     */
    private static final List<String> SUBS = List.of("status", "chunks", "clear", "optimize", "unlock", "reload");

    /**
     * Created once with the plugin and never replaced, so its counters carry across reloads, which
     * only recreate the scheduled tasks.
     */
    private final Stats stats = new Stats();
    /**
     * Holds both repeating tasks created by start(); stop() cancels and empties it, so a reload
     * never leaves duplicate timers running.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    private PerformanceMonitor monitor;
    private EntityOptimizer optimizer;
    private ItemCleaner cleaner;
    private Guards guards;
    private WorldTuner tuner;
    /**
     * Enable time used for the minutes-since-start line in status; reload does not reset it.
     */
    private long startedAt;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no file exists yet, so the reloadConfig() in start()
        // always has a file to read.
        saveDefaultConfig();
        // Each subsystem must exist before start() calls its load() and before the command
        // executor can reach it.
        monitor = new PerformanceMonitor(this);
        optimizer = new EntityOptimizer(this);
        cleaner = new ItemCleaner(this);
        guards = new Guards(this);
        tuner = new WorldTuner(this);

        getServer().getPluginManager().registerEvents(guards, this);

        PluginCommand cmd = getCommand("dorrano");
        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // runs without its command instead of failing to enable.
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        startedAt = System.currentTimeMillis();
        start();
        getLogger().info("DorraNo enabled.");
    }

    @Override
    public void onDisable() {
        stop();
    }

    private void start() {
        // Rereads the config from disk first so every load() below sees current values; this is
        // what lets the reload subcommand pick up edits.
        reloadConfig();
        monitor.load();
        optimizer.load();
        cleaner.load();
        guards.load();
        tuner.load();

        // Runs after a 20-tick delay and then every 20 ticks (once per second at 20 TPS), sampling
        // the monitor ahead of the guard and cleaner ticks.
        tasks.add(getServer().getScheduler().runTaskTimer(this, () -> {
            monitor.sample();
            guards.tick();
            cleaner.tick();
        }, 20L, 20L));

        // The interval is clamped to at least one second and then converted to ticks: 5 gives a
        // period of 100, and 0 or a negative value gives 20.
        long period = Math.max(1, getConfig().getInt("entities.interval-seconds", 5)) * 20L;
        tasks.add(getServer().getScheduler().runTaskTimer(this, optimizer::run, period, period));

        // Applies the current level once at start, so world settings match it even if the level
        // never changes afterwards.
        tuner.apply(monitor.level());
    }

    private void stop() {
        // Timers are cancelled first; then throttled mobs are woken and tuner.restore() is called,
        // leaving nothing applied while disabled or between stop and start on reload.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        optimizer.restoreAll();
        tuner.restore();
    }

    // ---- level changes from the monitor -----------------------------------

    void onLevelChange(LagLevel old, LagLevel now) {
        // The tuner is updated on every change, in either direction.
        tuner.apply(now);
        // Direction comes from enum ordinals, so a move to a later-declared LagLevel counts as a
        // rise.
        boolean up = now.ordinal() > old.ordinal();
        if (up) {
            optimizer.run(); // react immediately instead of waiting for the next interval
            // Only a rise into CRITICAL triggers the emergency cleaner; a fall out of it does not.
            if (now == LagLevel.CRITICAL) {
                cleaner.emergency();
            }
        }
        if (getConfig().getBoolean("monitor.notify-level-changes", true)) {
            // The <level> placeholder is replaced with the level's display text before MiniMessage
            // parsing.
            notifyStaff(message(up ? "level-up" : "level-down").replace("<level>", now.display));
        }
        getLogger().info("Lag level " + old + " -> " + now + " (TPS "
                + String.format("%.1f", monitor.tps()) + ", MSPT "
                + String.format("%.1f", monitor.mspt()) + ")");
    }

    // ---- accessors used by subsystems --------------------------------------

    public PerformanceMonitor monitor() {
        return monitor;
    }

    public EntityOptimizer optimizer() {
        return optimizer;
    }

    public Stats stats() {
        return stats;
    }

    // ---- messaging ---------------------------------------------------------

    String message(String key) {
        // Looks up messages.<key>, falls back to the key itself when missing, then substitutes
        // {prefix}; a missing level-up entry therefore yields the literal text level-up.
        String prefix = getConfig().getString("messages.prefix", "");
        return getConfig().getString("messages." + key, key).replace("{prefix}", prefix);
    }

    void broadcast(String mini) {
        // Sent to every online player and the console, with no permission filter.
        Bukkit.broadcast(MM.deserialize(mini));
    }

    void notifyStaff(String mini) {
        // Only senders holding the dorrano.notify permission receive this.
        Bukkit.broadcast(MM.deserialize(mini), "dorrano.notify");
    }

    /** Parses a config list of enum names, warning about typos instead of crashing. */
    static <E extends Enum<E>> Set<E> enums(Class<E> type, List<String> names, JavaPlugin plugin) {
        // Names are trimmed and upper-cased with the ROOT locale, so " zombie " matches ZOMBIE;
        // duplicates collapse in the EnumSet, and an empty list gives an empty set.
        Set<E> out = EnumSet.noneOf(type);
        for (String n : names) {
            try {
                out.add(Enum.valueOf(type, n.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Unknown " + type.getSimpleName() + " in config: " + n);
            }
        }
        return out;
    }

    // ---- commands ----------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments means status; the first argument is lower-cased so subcommands match
        // case-insensitively, and any further arguments are ignored.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "chunks" -> chunks(sender);
            // The value returned by cleaner.clear(true) is printed as the cleared count.
            case "clear" -> send(sender, "<green>Cleared " + cleaner.clear(true) + " entities.");
            case "optimize" -> {
                optimizer.run();
                send(sender, "<green>Optimization pass complete.");
            }
            case "unlock" -> {
                guards.unlockAll();
                send(sender, "<green>All redstone locks released.");
            }
            case "reload" -> {
                // A full stop then start: tasks are cancelled, mobs are woken and world settings
                // restored before the config is reread and everything restarts.
                stop();
                start();
                send(sender, "<green>Configuration reloaded.");
            }
            default -> {
                // Unknown subcommands also land in the default branch; they get the usage line
                // instead of status.
                if (!sub.equals("status")) {
                    send(sender, "<gray>/dorrano <yellow>" + String.join("<gray>|<yellow>", SUBS));
                    return true;
                }
                status(sender);
            }
        }
        // Always returns true, so Bukkit never prints the plugin.yml usage text.
        return true;
    }

    private void send(CommandSender sender, String mini) {
        sender.sendMessage(MM.deserialize(mini));
    }

    private void status(CommandSender sender) {
        Runtime rt = Runtime.getRuntime();
        // Shifting right by 20 divides by 1,048,576, giving mebibytes; used is allocated heap
        // minus its free part.
        long used = (rt.totalMemory() - rt.freeMemory()) >> 20;
        long max = rt.maxMemory() >> 20;
        int entities = 0;
        int chunks = 0;
        for (World w : Bukkit.getWorlds()) {
            entities += w.getEntityCount();
            chunks += w.getChunkCount();
        }
        long mins = (System.currentTimeMillis() - startedAt) / 60000L;

        // TPS of 19 or more is green, 15 up to 19 is yellow, and anything lower is red; 17.3 shows
        // yellow.
        String tpsColor = monitor.tps() >= 19 ? "green" : monitor.tps() >= 15 ? "yellow" : "red";
        send(sender, "<gradient:#55ffff:#5555ff><bold>DorraNo</bold></gradient> <gray>status");
        send(sender, "<gray>Level: " + monitor.level().display
                + " <dark_gray>| <gray>TPS: <" + tpsColor + ">" + String.format("%.1f", monitor.tps())
                + "</" + tpsColor + ">"
                + " <dark_gray>| <gray>MSPT: <white>" + String.format("%.1f", monitor.mspt()));
        send(sender, "<gray>Memory: <white>" + used + "<gray>/<white>" + max + " MB"
                + " <dark_gray>| <gray>Entities: <white>" + entities
                + " <dark_gray>| <gray>Chunks: <white>" + chunks);
        // throttledNow reports the count from the optimizer's last pass, not a live count.
        send(sender, "<gray>Throttled mobs: <white>" + optimizer.throttledNow()
                + " <dark_gray>| <gray>Locked chunks: <white>" + guards.lockedChunks());

        send(sender, "<dark_gray>--- since start (" + mins + "m) ---");
        send(sender, "<gray>Items merged <white>" + stats.itemsMerged
                + "<gray>, removed <white>" + stats.itemsRemoved
                + "<gray>, cleaner <white>" + stats.cleanerRemoved
                + " <gray>(" + stats.cleanerRuns + " runs)");
        send(sender, "<gray>Mobs culled <white>" + stats.mobsCulled
                + "<gray>, AI throttled <white>" + stats.aiThrottled
                + "<gray>, spawns blocked <white>" + stats.mobSpawnsBlocked);
        send(sender, "<gray>Redstone blocked <white>" + stats.redstoneBlocked
                + "<gray> (" + stats.redstoneLocks + " locks), hoppers <white>" + stats.hoppersBlocked
                + "<gray>, TNT <white>" + stats.tntBlocked
                + "<gray>, explosions trimmed <white>" + stats.explosionsTrimmed
                + "<gray>, item spawns blocked <white>" + stats.itemSpawnsBlocked);
    }

    private void chunks(CommandSender sender) {
        // Chunks with no entities or tiles are skipped; the rest are ranked by Heavy.score
        // (entities plus half the tiles, so 10 and 6 score 13) in descending order.
        List<Heavy> all = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            for (Chunk ch : w.getLoadedChunks()) {
                int entities = ch.getEntities().length;
                int tiles = ch.getTileEntities(false).length;
                if (entities + tiles > 0) {
                    all.add(new Heavy(w.getName(), ch.getX(), ch.getZ(), entities, tiles));
                }
            }
        }
        all.sort(Comparator.comparingInt(Heavy::score).reversed());
        send(sender, "<gradient:#55ffff:#5555ff><bold>DorraNo</bold></gradient> <gray>heaviest chunks");
        // At most eight are listed; chunk coordinates shifted left by 4 give the corner block, so
        // chunk [3, -2] starts at block 48, -32.
        for (int i = 0; i < Math.min(8, all.size()); i++) {
            Heavy h = all.get(i);
            send(sender, "<gray>" + (i + 1) + ". <white>" + h.world()
                    + " <yellow>[" + h.x() + ", " + h.z() + "]"
                    + " <gray>entities <white>" + h.entities()
                    + "<gray>, tiles <white>" + h.tiles()
                    + " <dark_gray>(block " + (h.x() << 4) + ", " + (h.z() << 4) + ")");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; the typed prefix is lower-cased to match SUBS, so
        // "RE" offers reload.
        if (args.length != 1) {
            return List.of();
        }
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return SUBS.stream().filter(x -> x.startsWith(prefix)).toList();
    }
}
