// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;

/** An entity; it is placed with World.spawn and ages one tick per server tick. */
public class Entity {

    private final EntityType type;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private int ticksLived;
    private boolean valid = true;
    private Component customName;
    private boolean customNameVisible;

    public Entity(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public double getZ() {
        return location.getZ();
    }

    /** Moves the entity and loads the chunk it lands in. */
    public void teleport(Location to) {
        // The move always happens in this stub and returns nothing; Bukkit's teleport returns a
        // boolean and refuses an entity that has passengers.
        location = to;
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
    }

    public int getTicksLived() {
        return ticksLived;
    }

    /**
     * Any value is stored in this stub, zero and negatives included; Bukkit rejects a value below
     * 1.
     */
    public void setTicksLived(int ticks) {
        ticksLived = ticks;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public Set<String> getScoreboardTags() {
        return tags;
    }

    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeScoreboardTag(String tag) {
        return tags.remove(tag);
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /** True when nothing rides this entity. */
    public boolean isEmpty() {
        return passengers.isEmpty();
    }

    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        return passengers.add(passenger);
    }
}
