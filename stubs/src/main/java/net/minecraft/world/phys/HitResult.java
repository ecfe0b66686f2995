// Stand-in for Minecraft's HitResult: where a ray stopped.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public abstract Type getType();

    public Vec3 getLocation() { return location; }

    public double distanceTo(Entity entity) { return location.distanceToSqr(entity.position()); }

    public enum Type { MISS, BLOCK, ENTITY }
}
