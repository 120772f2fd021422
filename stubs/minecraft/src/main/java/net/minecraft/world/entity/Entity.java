// Stand-in for an entity: its id, world, position, facing and what it rides.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private Level level;
    private final UUID uuid;
    private double x, y, z;
    private float yRot, xRot;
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

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    /** Moves the entity to the place and facing in the given world, which may be another one. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot,
            boolean setCamera) {
        this.level = level;
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        return true;
    }

    public Entity getVehicle() { return vehicle; }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        this.vehicle = vehicle;
        return true;
    }

    public void tick() {
    }
}
