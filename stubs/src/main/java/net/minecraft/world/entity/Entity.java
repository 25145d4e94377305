// Stand-in for the game, which no registry here serves: anything that has a position in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    public int tickCount;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity into another level, as a change of dimension does. */
    public void setLevel(Level newLevel) {
        level.removeEntity(this);
        level = newLevel;
        newLevel.addFreshEntity(this);
    }

    public UUID getUUID() {
        return uuid;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position.x, other.position.y, other.position.z);
    }

    /** The box of a villager-sized body standing at the position. */
    public AABB getBoundingBox() {
        // Every entity here, items and players too, gets this one box, where the game sizes it by
        // entity type.
        return new AABB(position.x - 0.3D, position.y, position.z - 0.3D, position.x + 0.3D, position.y + 1.95D, position.z + 0.3D);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void tick() {
        tickCount++;
    }
}
