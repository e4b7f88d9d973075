// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plug-ins from plugin.yml on the classpath and dispatches events to their handlers. */
public final class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler spec) {}

    private final Server server;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Creates the main class named by plugin.yml, data folder pluginsFolder/name, and registers its commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File pluginsFolder) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) desc.get("name");
        plugin.init(server, name, new File(pluginsFolder, name));
        Map<String, Object> commands = (Map<String, Object>) desc.getOrDefault("commands", Map.of());
        for (String cmd : commands.keySet()) {
            server.getCommandMap().put(cmd, new PluginCommand(plugin));
        }
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.onEnable();
    }

    /** Calls onDisable, then cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are seen here; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m, spec));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.spec().priority()));
    }

    /** Runs each handler whose parameter accepts the event, by priority. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)
                    || h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException ex) {
                // Bukkit logs a failing handler and goes on to the rest; here the first failure
                // stops dispatch.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), ex);
            }
        }
    }
}
