// Stand-in for an entity: its id, world, position and what it rides.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;
    private double x, y, z;
    private Entity vehicle;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }

    public Level level() { return level; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Entity getVehicle() { return vehicle; }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        this.vehicle = vehicle;
        return true;
    }

    public void tick() {
    }
}
