// Example host beside the server stand-in, for running the plug-in here; never shipped.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads DorraNo on the stand-in server with one world, ticks it 20 times a second and runs console
 * lines as commands on the tick thread; "stop" or the end of input disables it.
 */
public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.createWorld("world");
        JavaPlugin plugin = server.getPluginManager().loadPlugin(new File("plugins"));
        server.getPluginManager().enablePlugin(plugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // end of input
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            long start = System.nanoTime();
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.trim().equals("stop")) {
                    server.getPluginManager().disablePlugin(plugin);
                    return;
                }
                if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                    System.out.println("Unknown command: " + line.trim());
                }
            }
            // MSPT as a moving average of the time each tick takes
            double ms = (System.nanoTime() - start) / 1_000_000.0;
            server.setAverageTickTime(server.getAverageTickTime() * 0.95 + ms * 0.05);
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }
}
