/*
 * Three injections into handleMoveVehicle share five per-listener fields. The capture hook runs
 * after ensureRunningOnSameThread and records the vehicle, start position, packet, level and
 * player. The acceptance hook runs after vehicleLastGoodZ is stored, rechecks all five and reports
 * the start and end positions to the battery. The RETURN hook clears whatever is left. Capture
 * must precede acceptance, and acceptance clears the fields itself so the RETURN hook does not
 * invalidate a move that succeeded.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * One-packet, same-thread observation window. The vehicle's position is
 * captured before the handler moves it and reported once the move has been
 * accepted; any other outcome clears the observation and invalidates
 * regeneration.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class VehicleMoveObservationMixin {
  /**
   * The last-good coordinates are what the handler stored for the accepted position; the
   * acceptance check compares them exactly against the vehicle.
   */
  @Shadow public ServerPlayer player;
  @Shadow private double vehicleLastGoodX;
  @Shadow private double vehicleLastGoodY;
  @Shadow private double vehicleLastGoodZ;

  @Unique
  private Entity powerworks$observedVehicle;

  @Unique
  private Vec3 powerworks$beforeMovement;

  @Unique
  private ServerboundMoveVehiclePacket powerworks$observedPacket;

  @Unique
  private ServerLevel powerworks$observedLevel;

  @Unique
  private ServerPlayer powerworks$observedPlayer;

  /**
   * The vehicle is read before the fields are nulled so it can still be invalidated; invalidation
   * happens only when requested and the vehicle carries the battery interface.
   */
  @Unique
  private void powerworks$clearObservation(boolean invalidate) {
    Entity previous = powerworks$observedVehicle;
    powerworks$observedVehicle = null;
    powerworks$beforeMovement = null;
    powerworks$observedPacket = null;
    powerworks$observedLevel = null;
    powerworks$observedPlayer = null;
    if (invalidate
        && previous instanceof VehicleBatteryAccess battery) {
      battery.powerworks$invalidateRegeneration();
    }
  }

  @Inject(
      method =
          "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
      at =
          @At(
              value = "INVOKE",
              target =
                  "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
              shift = At.Shift.AFTER
          ),
      require = 1,
      allow = 1
  )
  private void powerworks$captureMovement(
      ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
    // Normally a no-op: the previous observation is either consumed by the
    // acceptance injection or cleared on return. Anything left over is invalidated.
    powerworks$clearObservation(true);

    // Only a distinct, alive, electric root vehicle driven by this player in the player's own
    // level is recorded; otherwise the fields stay null from the clear above.
    Entity vehicle = player.getRootVehicle();
    if (!(player.level() instanceof ServerLevel server)
        || !server.getServer().isSameThread()
        || vehicle == player
        || !(vehicle instanceof VehicleBatteryAccess battery)
        || !battery.powerworks$isElectricVehicle()
        || vehicle.getControllingPassenger() != player
        || vehicle.level() != player.level()
        || vehicle.isRemoved()
        || !vehicle.isAlive()) {
      return;
    }
    powerworks$observedVehicle = vehicle;
    powerworks$beforeMovement = vehicle.position();
    powerworks$observedPacket = packet;
    powerworks$observedLevel = server;
    powerworks$observedPlayer = player;
  }

  @Inject(
      method =
          "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
      at =
          @At(
              value = "FIELD",
              target =
                  "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;vehicleLastGoodZ:D",
              // Runs after the handler stores the accepted vehicle position.
              opcode = Opcodes.PUTFIELD,
              shift = At.Shift.AFTER
          ),
      require = 1,
      allow = 1
  )
  private void powerworks$acceptedMovement(
      ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
    Entity vehicle = powerworks$observedVehicle;
    Vec3 before = powerworks$beforeMovement;
    // The packet and player must be the same instances captured earlier, and the coordinates must
    // match by exact double equality: if the handler stored (10.0, 64.0, 5.0) but the vehicle sits
    // at z 5.5, accepted is false and regeneration is invalidated.
    boolean accepted = vehicle != null
        && before != null
        && packet == powerworks$observedPacket
        && player == powerworks$observedPlayer
        && player.getRootVehicle() == vehicle
        && vehicle.getControllingPassenger() == player
        && vehicle.level() == powerworks$observedLevel
        && player.level() == powerworks$observedLevel
        && powerworks$observedLevel.getServer().isSameThread()
        && !vehicle.isRemoved()
        && vehicle.isAlive()
        && vehicle instanceof VehicleBatteryAccess battery
        && battery.powerworks$isElectricVehicle()
        && vehicle.getX() == vehicleLastGoodX
        && vehicle.getY() == vehicleLastGoodY
        && vehicle.getZ() == vehicleLastGoodZ;
    // The end position is taken before clearing; clear invalidates only on failure.
    Vec3 after = accepted ? vehicle.position() : null;
    powerworks$clearObservation(!accepted);
    if (accepted
        && vehicle instanceof VehicleBatteryAccess battery) {
      // Uses the server's game time, not wall time.
      battery.powerworks$observeValidatedMovement(
          vehicle.level().getGameTime(),
          player.getUUID(), before, after);
    }
  }

  @Inject(
      method =
          "handleMoveVehicle(Lnet/minecraft/network/protocol/game/ServerboundMoveVehiclePacket;)V",
      at = @At("RETURN")
  )
  private void powerworks$rejectUnacceptedMovement(
      ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
    // A rejected move, or any return that bypasses the acceptance point, still has its observation
    // set here and is invalidated; after an accepted move the fields are already null and nothing
    // happens.
    powerworks$clearObservation(true);
  }
}
