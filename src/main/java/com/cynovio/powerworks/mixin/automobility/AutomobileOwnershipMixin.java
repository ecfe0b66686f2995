/*
 * Adds a vehicle access record to Automobility's automobile entity. The record is saved and loaded
 * with the entity's own data and written onto the prefab item the entity turns into. It changes
 * only through a server-thread setter wrapped in a garage gate activity, or through a garage
 * permit. Interactions are screened first: a blocked gate fails them on either side. On the
 * server, a vehicle that needs ownership checks the player's network permission before the
 * original handler runs. An energy meter instead shows the bound network's name and the battery's
 * stored energy.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.access.NetworkBinding;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkPolicy;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.compat.automobility.garage.GarageCarrierAccess;
import com.cynovio.powerworks.compat.automobility.garage.GarageMutationPermit;
import com.cynovio.powerworks.item.EnergyMeterItem;
import com.cynovio.powerworks.vehicle.GarageQuiescenceIndex;
import com.cynovio.powerworks.vehicle.TractionBatteryState;
import com.cynovio.powerworks.vehicle.VehicleGarageGate;

import io.github.foundationgames.automobility.entity.AutomobileEntity;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.foundationgames.automobility.entity.AutomobileEntity", remap = false)
public abstract class AutomobileOwnershipMixin
    implements VehicleNetworkAccess, GarageCarrierAccess {
  /**
   * Starts as EMPTY so the getter has a value before any load; both setters reject null through
   * requireNonNull.
   */
  @Unique
  private VehicleAccessData powerworks$vehicleAccess =
      VehicleAccessData.EMPTY;

  @Override
  public VehicleAccessData powerworks$getVehicleAccess() {
    return powerworks$vehicleAccess;
  }

  @Override
  public void powerworks$setVehicleAccess(VehicleAccessData data) {
    // Client-side calls throw; on the server the try-with-resources ends the OWNER_MUTATION
    // activity even when the thread check throws, and the field changes only after that check
    // returns.
    Entity self = (Entity) (Object) this;
    if (self.level() instanceof ServerLevel level) {
      try (var activity = VehicleGarageGate.begin(
          self, GarageQuiescenceIndex.Kind.OWNER_MUTATION)) {
        NetworkSavedData.requireThread(level);
        powerworks$vehicleAccess = Objects.requireNonNull(data);
      }
    } else {
      throw new IllegalStateException("Vehicle identity is server-owned");
    }
  }

  @Override
  public void powerworks$garageAccess(
      GarageMutationPermit permit, VehicleAccessData data) {
    // Unlike the public setter there is no thread or gate check here; the permit must accept this
    // entity as quiet before the field is replaced.
    permit.requireQuiet((AutomobileEntity) (Object) this);
    powerworks$vehicleAccess = Objects.requireNonNull(data);
  }

  @Override
  public boolean powerworks$requiresVehicleOwnership() {
    // Ownership applies if the access data cannot be adopted, any raw battery data exists, or the
    // vehicle is electric; only an adoptable, battery-less, non-electric vehicle skips the
    // permission check below.
    return !powerworks$vehicleAccess.canAdopt()
      || ((VehicleBatteryAccess) this).powerworks$getRawBatteryData()
            != null
      || ((VehicleBatteryAccess) this).powerworks$isElectricVehicle();
  }

  @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
  private void powerworks$readOwnership(ValueInput input, CallbackInfo ci) {
    Entity self = (Entity) (Object) this;
    // Loading during a blocked gate is refused unless the gate marks it as a quiet load; at TAIL
    // the access record replaces whatever the field held.
    if (VehicleGarageGate.blocked(self)
        && !VehicleGarageGate.quietLoading(self)) {
      throw new IllegalStateException("Raw Garage admission required");
    }
    powerworks$vehicleAccess = VehicleAccessData.read(input);
  }

  @Inject(
      method = "addAdditionalSaveData",
      at = @At("TAIL")
  )
  private void powerworks$saveOwnership(
      ValueOutput output, CallbackInfo ci) {
    powerworks$vehicleAccess.write(output);
  }

  @Inject(
      method = "asPrefabItem",
      at = @At("RETURN")
  )
  private void powerworks$preserveOwnership(
      CallbackInfoReturnable<ItemStack> cir) {
    // Runs at RETURN so the stack already built by asPrefabItem receives the access record.
    powerworks$vehicleAccess.toStack(cir.getReturnValue());
  }

  @Inject(
      method = "handleInteraction",
      at = @At("HEAD"),
      cancellable = true
  )
  private void powerworks$guardInteraction(
      Player player, InteractionHand hand,
      CallbackInfoReturnable<InteractionResult> cir) {
    // Checked before the side test, so a blocked vehicle refuses interaction on the client as well
    // as the server.
    if (VehicleGarageGate.blocked((Entity) (Object) this)) {
      cir.setReturnValue(InteractionResult.FAIL);
      return;
    }
    Entity self = (Entity) (Object) this;
    // Client side and vehicles that need no ownership fall through to the original handler
    // unchanged.
    if (!(self.level() instanceof ServerLevel level)
        || !powerworks$requiresVehicleOwnership()) {
      return;
    }
    ItemStack held = player.getItemInHand(hand);
    boolean meter = held.getItem() instanceof EnergyMeterItem;
    // A meter asks VIEW whatever the sneak state; an empty hand without sneaking asks OPERATE;
    // sneaking with an empty hand or holding any other item asks MANAGE.
    NetworkPermission permission = meter
      ? NetworkPermission.VIEW
      : held.isEmpty() && !player.isShiftKeyDown()
        ? NetworkPermission.OPERATE
        : NetworkPermission.MANAGE;
    if (!VehicleAccessService.permits(
        level, this, player.getUUID(), permission)) {
      player.sendOverlayMessage(Component.translatable(
        "message.powerworks.vehicle_access_denied"));
      cir.setReturnValue(InteractionResult.FAIL);
      return;
    }

    if (meter) {
      NetworkBinding binding = powerworks$vehicleAccess.binding();
      NetworkPolicy policy = NetworkSavedData.get(level).registry()
        .policy(binding.network());
      TractionBatteryState battery =
          ((VehicleBatteryAccess) this).powerworks$getBattery();
      player.sendOverlayMessage(Component.translatable(
        "message.powerworks.vehicle_network_info",
        policy.name(),
        battery == null ? -1L : battery.stored()));
      // Only the meter path cancels on success; a permitted non-meter interaction continues into
      // the original handler.
      cir.setReturnValue(InteractionResult.SUCCESS_SERVER);
    }
  }
}
