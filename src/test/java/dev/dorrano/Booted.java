package dev.dorrano;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Loads and enables DorraNo on the stand-in server as the example host does, in a fresh data folder. */
abstract class Booted {

    /**
     * JUnit gives each test a new empty folder, so the config.yml written on enable never carries
     * over from one test to the next.
     */
    @TempDir
    Path plugins;
    Server server;
    World world;
    DorraNoPlugin plugin;
    /** Holds dorrano.notify; runs the commands. */
    Player staff;

    @BeforeEach
    void boot() throws Exception {
        // The Server constructor registers itself with Bukkit, so static Bukkit calls reach this
        // test's server.
        server = new Server();
        world = server.createWorld("world");
        plugin = (DorraNoPlugin) server.getPluginManager().loadPlugin(plugins.toFile());
        server.getPluginManager().enablePlugin(plugin);
        // Spawned after enable, at the centre of chunk [0, 0]; tests measure mob distances from x
        // 0.5.
        staff = world.spawn(new Player("dorrano.notify"), 0.5, 64, 0.5);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
        }
    }

    /** Sets the server's MSPT and runs two one-second samples, enough to escalate. */
    void mspt(double ms) {
        server.setAverageTickTime(ms);
        // Forty ticks are two one-second samples; after only one sample the level has not moved
        // yet.
        ticks(40);
    }

    /** What the staff player is sent while the command runs. */
    List<String> cmd(String line) {
        // Cleared first so earlier broadcasts are not counted.
        staff.messages().clear();
        server.dispatchCommand(staff, line);
        // Copied before the clear below, which would otherwise empty what is returned.
        List<String> out = List.copyOf(staff.messages());
        // Cleared again so later checks of staff.messages() start empty.
        staff.messages().clear();
        return out;
    }

    /** Writes path/value pairs into the data folder's config.yml, then /dorrano reload. */
    @SuppressWarnings("unchecked")
    List<String> config(Object... pathValues) throws Exception {
        // Written by the plug-in on enable; the read fails if it is not there.
        Path file = plugins.resolve("DorraNo/config.yml");
        Yaml yaml = new Yaml();
        Map<String, Object> root = yaml.load(Files.readString(file));
        // pathValues must come in path/value pairs; an odd count throws.
        for (int i = 0; i < pathValues.length; i += 2) {
            String[] keys = ((String) pathValues[i]).split("\\.");
            Map<String, Object> node = root;
            for (int k = 0; k < keys.length - 1; k++) {
                // Every section above the last key must already be a map in the file, or node
                // becomes null and put throws.
                node = (Map<String, Object>) node.get(keys[k]);
            }
            node.put(keys[keys.length - 1], pathValues[i + 1]);
        }
        Files.writeString(file, yaml.dump(root));
        return cmd("dorrano reload");
    }

    /** Fires n events through the plug-in manager; returns how many ended cancelled. */
    long cancelled(int n, Supplier<? extends CancellableEvent> event) {
        // The filter stops count() from skipping the stream, so peek still fires every event.
        return IntStream.range(0, n).mapToObj(i -> event.get()).peek(server.getPluginManager()::callEvent)
                .filter(CancellableEvent::isCancelled).count();
    }
}
