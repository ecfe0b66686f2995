/*
 * Hooks the heads of the three-double teleportTo, the TeleportTransition teleport and setRemoved,
 * and each calls one shared helper. As a result, a vehicle's pending regeneration is invalidated
 * before the move or removal is applied. With require = 1, mixin application fails if any of these
 * targets is not found.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Invalidates a vehicle's pending regeneration on the server whenever it
// teleports or is removed.
@Mixin(Entity.class)
public abstract class EntityRegenerationResetMixin {
  @Unique
  private void powerworks$invalidateRecoveryClaim() {
    Entity self = (Entity) (Object) this;
    // Client copies return early; entities that do not implement VehicleBatteryAccess pass through
    // untouched, so the hook runs on every entity but acts only on battery vehicles.
    if (self.level().isClientSide()) return;
    if (self instanceof VehicleBatteryAccess battery) {
      battery.powerworks$invalidateRegeneration();
    }
  }

  @Inject(
      method = "teleportTo(DDD)V",
      at = @At("HEAD"),
      require = 1
  )
  private void powerworks$beforeDirectTeleport(
      double x, double y, double z, CallbackInfo ci) {
    powerworks$invalidateRecoveryClaim();
  }

  @Inject(
      method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)"
          + "Lnet/minecraft/world/entity/Entity;",
      at = @At("HEAD"),
      require = 1
  )
  private void powerworks$beforeTeleportTransition(
      TeleportTransition transition,
      CallbackInfoReturnable<Entity> cir) {
    powerworks$invalidateRecoveryClaim();
  }

  /**
   * The removal reason is not inspected, so every kind of removal invalidates regeneration.
   */
  @Inject(
      method = "setRemoved(Lnet/minecraft/world/entity/Entity$RemovalReason;)V",
      at = @At("HEAD"),
      require = 1
  )
  private void powerworks$beforeRemoval(
      Entity.RemovalReason reason, CallbackInfo ci) {
    powerworks$invalidateRecoveryClaim();
  }
}
