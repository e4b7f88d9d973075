// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SpawnCategory;

/** A world holding entities; chunks load where an entity is placed or when asked for. */
public final class World {

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<List<Integer>, Chunk> chunks = new LinkedHashMap<>();
    private final Map<SpawnCategory, Integer> spawnLimits = new EnumMap<>(SpawnCategory.class);
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public World(String name) {
        this.name = name;
        for (SpawnCategory cat : SpawnCategory.values()) {
            spawnLimits.put(cat, cat.defaultLimit);
        }
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /** Places the entity here and loads its chunk. */
    public <T extends Entity> T spawn(T entity, double x, double y, double z) {
        // Bukkit spawns by Location and class; this places a ready-made entity.
        entity.teleport(new Location(this, x, y, z));
        entities.add(entity);
        return entity;
    }

    /** Entities still valid and in this world. */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid() || e.getWorld() != this);
        return new ArrayList<>(entities);
    }

    public int getEntityCount() {
        return getEntities().size();
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Player> getPlayers() {
        return List.copyOf(getEntitiesByClass(Player.class));
    }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(List.of(x, z), k -> new Chunk(this, x, z));
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    public int getChunkCount() {
        return chunks.size();
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /**
     * No range check here; Paper throws IllegalArgumentException for a view distance outside 2 to
     * 32.
     */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    /**
     * Returns a limit for any category, including MISC, which Bukkit rejects with an exception.
     */
    public int getSpawnLimit(SpawnCategory category) {
        return spawnLimits.get(category);
    }

    public void setSpawnLimit(SpawnCategory category, int limit) {
        spawnLimits.put(category, limit);
    }
}
