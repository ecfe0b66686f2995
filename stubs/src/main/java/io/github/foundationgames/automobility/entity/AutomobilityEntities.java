// Stand-in for Automobility's entity types.
package io.github.foundationgames.automobility.entity;

import io.github.foundationgames.automobility.util.Eventual;

import net.minecraft.world.entity.EntityType;

public final class AutomobilityEntities {
    /**
     * This stub never fills these; Automobility registers them.
     */
    public static final Eventual<EntityType<AutomobileEntity>> AUTOMOBILE = new Eventual<>();
    public static final Eventual<EntityType<HitboxEntity>> HITBOX = new Eventual<>();

    private AutomobilityEntities() {
    }
}
