// Stand-in for Automobility's HitboxEntity: a clickable part of a car that stands for the whole car.
package io.github.foundationgames.automobility.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class HitboxEntity extends Entity {
    private AutomobileEntity automobile;

    public HitboxEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public HitboxEntity attachTo(AutomobileEntity automobile) {
        this.automobile = automobile;
        this.setPos(automobile.position());
        return this;
    }

    public AutomobileEntity automobile() {
        return this.automobile;
    }

    @Override
    public ItemStack getPickResult() {
        return this.automobile == null ? null : this.automobile.asPrefabItem();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
