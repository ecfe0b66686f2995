package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Strips battery and access data from the hitbox's pick result so that
 * picking a hitbox does not copy the vehicle's data onto the item.
 */
@Pseudo
@Mixin(
    targets =
        "io.github.foundationgames.automobility.entity.HitboxEntity",
    remap = false
)
public abstract class HitboxEntityMixin {
  @Inject(
      method = "getPickResult",
      at = @At("RETURN")
  )
  private void powerworks$pickIsNotATransfer(
      CallbackInfoReturnable<ItemStack> cir) {
    // A null battery and EMPTY access are written, so the picked stack carries neither. A null
    // result is left as is.
    if (cir.getReturnValue() != null) {
      AutomobilityBridge.batteryToStack(
          cir.getReturnValue(), null);
      VehicleAccessData.EMPTY.toStack(
          cir.getReturnValue());
    }
  }
}
