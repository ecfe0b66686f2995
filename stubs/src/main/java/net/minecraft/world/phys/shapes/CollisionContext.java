// Stand-in for Minecraft's CollisionContext: who asks for a collision shape (no shape here depends on it).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }

    static CollisionContext of(Entity entity) { return EMPTY; }
}
