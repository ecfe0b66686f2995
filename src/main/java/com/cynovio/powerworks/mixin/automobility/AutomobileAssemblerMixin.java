/*
 * Extends the Automobility assembler block entity so an electric engine brings a battery tag with
 * it and the assembler holds a vehicle ownership record. An electric engine item used on the
 * assembler is handled at the head of handleItemInteract. That step checks MANAGE permission, sets
 * ownership through VehicleAccessService.placement and stores the item's battery, or a fresh empty
 * one. When the automobile is built, the redirected addFreshEntity copies ownership and battery
 * onto the new entity, and the injection after it cancels construction if that spawn was refused.
 * dropParts spawns the electric engine first with its battery written onto the item and suppresses
 * the original engine drop, and the ownership and battery fields are saved and loaded alongside
 * the block entity's own data.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;
import com.cynovio.powerworks.vehicle.RawBatteryData;

import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.item.AutomobileEngineItem;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.foundationgames.automobility.block.entity.AutomobileAssemblerBlockEntity", remap = false)
public abstract class AutomobileAssemblerMixin implements VehicleBatteryAccess, VehicleNetworkAccess {
    @Shadow protected Holder<AutomobileFrame> frame;
    @Shadow protected Holder<AutomobileEngine> engine;
    @Shadow protected abstract Vec3 centerPos();
    @Shadow private void partChanged() { throw new AssertionError(); }
    /**
     * Battery tag for the installed engine, or null when none is held; the setter stores a copy of
     * what it is given.
     */
    @Unique @Nullable private Tag powerworks$batteryData;
    /**
     * Set once dropParts has spawned the engine item, so the original engine-drop lambda and a
     * repeated dropParts call do not drop it again; cleared on load, on clear and on a new insert.
     */
    @Unique private boolean powerworks$engineDropped;
    /**
     * Written by the redirected spawn and read immediately after addFreshEntity returns, to cancel
     * the remainder of tryConstructAutomobile when the automobile was not added.
     */
    @Unique private boolean powerworks$spawnFailed;
    /**
     * Cleared at the head of handleItemInteract and of dropParts; set when the engine drop fails
     * so the RETURN injection forces FAIL.
     */
    @Unique private boolean powerworks$dropFailed;
    @Unique private VehicleAccessData powerworks$vehicleAccess = VehicleAccessData.EMPTY;

    @Override public VehicleAccessData powerworks$getVehicleAccess() { return this.powerworks$vehicleAccess; }
    /**
     * Throws IllegalStateException when the level is not a ServerLevel, including when it is null,
     * and throws on a null record; NetworkSavedData.requireThread is called before anything
     * changes.
     */
    @Override public void powerworks$setVehicleAccess(VehicleAccessData data) {
        if (!(this.powerworks$self().getLevel() instanceof ServerLevel level))
            throw new IllegalStateException("Assembler ownership is server-owned");
        NetworkSavedData.requireThread(level);
        this.powerworks$vehicleAccess = Objects.requireNonNull(data);
        this.powerworks$self().setChanged();
    }
    /**
     * Anyone may use the assembler only while the record is adoptable, no battery is held and the
     * installed engine is not electric; any one of the three failing makes ownership required.
     */
    @Override public boolean powerworks$requiresVehicleOwnership() {
        return !this.powerworks$vehicleAccess.canAdopt() || this.powerworks$batteryData != null
                || AutomobilityBridge.isElectric(this.engine);
    }
    @Unique private AutomobileAssemblerBlockEntity powerworks$self() { return (AutomobileAssemblerBlockEntity)(Object)this; }

    @Override @Nullable public CompoundTag powerworks$getBatteryData() { return RawBatteryData.compound(this.powerworks$batteryData); }
    @Override public void powerworks$setBatteryData(@Nullable CompoundTag data) { this.powerworks$setRawBatteryData(data); }
    @Override @Nullable public Tag powerworks$getRawBatteryData() { return RawBatteryData.copy(this.powerworks$batteryData); }
    /**
     * Copying the tag keeps later edits to the caller's tag out of the assembler, and setChanged
     * makes sure the new value is saved.
     */
    @Override public void powerworks$setRawBatteryData(@Nullable Tag data) {
        this.powerworks$batteryData = data == null ? null : data.copy();
        this.powerworks$self().setChanged();
    }

    @Inject(method = "handleItemInteract", at = @At("HEAD"), cancellable = true)
    private void powerworks$insertElectricEngine(Player player, ItemStack stack, CallbackInfoReturnable<InteractionResult> cir) {
        // Reset on every interaction so a drop failure from an earlier call cannot fail this one.
        powerworks$dropFailed = false;
        // The permission check runs before any engine logic, so a player without MANAGE is refused
        // even for plain non-electric parts once ownership is required.
        Level level = this.powerworks$self().getLevel();
        if (level instanceof ServerLevel sl && this.powerworks$requiresVehicleOwnership()
                && !VehicleAccessService.permits(sl, this, player.getUUID(), NetworkPermission.MANAGE)) {
            player.sendOverlayMessage(Component.translatable("message.powerworks.vehicle_access_denied"));
            cir.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // Returning without a value lets the original handler run: no level, no frame yet, an
        // engine already installed, or a stack that is not an engine item.
        if (level == null || this.frame.value().isEmpty() || !this.engine.value().isEmpty() || !(stack.getItem() instanceof AutomobileEngineItem item)) return;
        Holder<AutomobileEngine> incoming = item.lookupComponent(stack, level.registryAccess());
        // Non-electric engines are left to the original handling
        if (!AutomobilityBridge.isElectric(incoming)) return;
        if (level.isClientSide() || !AutomobilityBridge.canTransferStack(stack)) { cir.setReturnValue(InteractionResult.FAIL); return; }
        Tag battery = AutomobilityBridge.rawBatteryFromStack(stack);
        // Refused if the assembler already holds a battery, or if the stack carries a battery tag
        // that does not decode.
        if (this.powerworks$batteryData != null || (battery != null && AutomobilityBridge.decodeRawBattery(battery) == null)) {
            cir.setReturnValue(InteractionResult.FAIL); return;
        }
        // Ownership is assigned before the engine is installed, so when placement throws, the
        // assembler's engine and battery are untouched and only FAIL is returned; non-server
        // players are always refused.
        if (player instanceof ServerPlayer sp) {
            try { this.powerworks$setVehicleAccess(VehicleAccessService.placement(sp, this.powerworks$vehicleAccess)); }
            catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) { cir.setReturnValue(InteractionResult.FAIL); return; }
        }
        else { cir.setReturnValue(InteractionResult.FAIL); return; }
        this.engine = incoming;
        this.powerworks$engineDropped = false;
        // An engine item without a battery gets a fresh empty one, so later construction and drops
        // always find a battery for this electric engine.
        this.powerworks$setRawBatteryData(battery == null ? AutomobilityBridge.newEmptyBattery() : battery);
        stack.shrink(1);
        this.partChanged();
        cir.setReturnValue(InteractionResult.SUCCESS);
    }

    @Inject(method = "handleItemInteract", at = @At("RETURN"), cancellable = true)
    private void powerworks$failedDropMustNotConstruct(Player player, ItemStack stack, CallbackInfoReturnable<InteractionResult> cir) {
        // Runs at the original method's returns; if a dropParts call during this interaction
        // failed, the result becomes FAIL whatever the original returned.
        if (this.powerworks$dropFailed) cir.setReturnValue(InteractionResult.FAIL);
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void powerworks$readBattery(ValueInput input, CallbackInfo ci) {
        // Runs at TAIL, after the original load, so this.engine already reflects the saved engine
        // when the electric check below runs.
        this.powerworks$vehicleAccess = VehicleAccessData.read(input);
        this.powerworks$setRawBatteryData(AutomobilityBridge.readRawBattery(input));
        Level level = this.powerworks$self().getLevel();
        // Only the server fills in a missing battery for an electric engine; on the client the
        // field stays null.
        if (AutomobilityBridge.isElectric(this.engine) && this.powerworks$batteryData == null
                && level != null && !level.isClientSide()) {
            this.powerworks$setBatteryData(AutomobilityBridge.newEmptyBattery());
        }
        this.powerworks$engineDropped = false;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void powerworks$writeBattery(ValueOutput output, CallbackInfo ci) {
        this.powerworks$vehicleAccess.write(output);
        AutomobilityBridge.writeRawBattery(output, this.powerworks$batteryData);
    }

    @Inject(method = "tryConstructAutomobile", at = @At("HEAD"))
    private void powerworks$beginConstruct(CallbackInfo ci) { this.powerworks$spawnFailed = false; }

    // Hands ownership and battery to the new automobile before it is spawned
    @Redirect(method = "tryConstructAutomobile", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean powerworks$moveBatteryToAutomobile(Level level, Entity entity) {
        // A non-electric engine with no battery and an adoptable record spawns exactly as before;
        // any other case goes through the checks below.
        boolean electric = AutomobilityBridge.isElectric(this.engine);
        if (!electric && this.powerworks$batteryData == null
                && this.powerworks$vehicleAccess.canAdopt())
            return level.addFreshEntity(entity);
        // Refused and flagged when the entity is not an AutomobileEntity carrying the battery
        // interface, or when the ownership record has no binding.
        if (!(entity instanceof AutomobileEntity) || !(entity instanceof VehicleBatteryAccess access)) {
            this.powerworks$spawnFailed = true;
            return false;
        }
        if (this.powerworks$vehicleAccess.binding() == null) {
            this.powerworks$spawnFailed = true;
            return false;
        }
        ((VehicleNetworkAccess)entity).powerworks$setVehicleAccess(this.powerworks$vehicleAccess);
        // For example, an electric engine with no stored battery sends a new empty battery, while
        // a non-electric engine that still holds a battery passes that battery on unchanged.
        Tag battery = this.powerworks$batteryData == null && electric
                ? AutomobilityBridge.newEmptyBattery() : this.powerworks$batteryData;
        access.powerworks$setRawBatteryData(battery);
        boolean added = level.addFreshEntity(entity);
        this.powerworks$spawnFailed = !added;
        // The assembler's battery is cleared only after a successful add, so a refused spawn
        // leaves it on the assembler.
        if (added) this.powerworks$setBatteryData(null);
        return added;
    }

    @Inject(method = "tryConstructAutomobile", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", shift = At.Shift.AFTER), cancellable = true)
    private void powerworks$keepFailedConstruction(CallbackInfo ci) {
        // Cancels the rest of tryConstructAutomobile right after the refused spawn.
        if (this.powerworks$spawnFailed) ci.cancel();
    }

    @Inject(method = "dropParts", at = @At("HEAD"), cancellable = true)
    private void powerworks$dropEngineFirst(CallbackInfo ci) {
        this.powerworks$dropFailed = false;
        // Only an electric engine or a held battery is handled here, and only until the engine has
        // been dropped once.
        if ((!AutomobilityBridge.isElectric(this.engine) && this.powerworks$batteryData == null)
                || this.powerworks$engineDropped) return;
        Level level = this.powerworks$self().getLevel();
        // Every failure sets dropFailed and cancels, which skips the whole original dropParts
        // body, frame and wheels included.
        if (level == null || level.isClientSide()) { this.powerworks$dropFailed = true; ci.cancel(); return; }
        Vec3 pos = this.centerPos();
        ResourceKey<AutomobileEngine> key = this.engine.unwrapKey().orElse(null);
        if (key == null || this.engine.value().isEmpty()) { this.powerworks$dropFailed = true; ci.cancel(); return; }
        ItemStack stack = AutomobilityItems.AUTOMOBILE_ENGINE.require().createStack(key);
        // The stored battery, or a fresh empty one, goes onto the engine item so reinserting that
        // item restores it through the insert path above.
        Tag battery = this.powerworks$batteryData == null
                ? AutomobilityBridge.newEmptyBattery() : this.powerworks$batteryData;
        AutomobilityBridge.rawBatteryToStack(stack, battery);
        if (!level.addFreshEntity(new ItemEntity(
                level, pos.x, pos.y, pos.z, stack))) {
            this.powerworks$dropFailed = true; ci.cancel(); return;
        }
        // The flag is set and the battery cleared only after the item entity was actually added.
        this.powerworks$engineDropped = true;
        this.powerworks$setBatteryData(null);
    }

    // The engine was already dropped with its battery above
    @Inject(method = "lambda$dropParts$1", at = @At("HEAD"), cancellable = true)
    private void powerworks$skipOriginalEngineDrop(Vec3 pos, ResourceKey<AutomobileEngine> key, CallbackInfo ci) {
        // Electric engines are always skipped here, even if engineDropped is false.
        if (AutomobilityBridge.isElectric(this.engine) || this.powerworks$engineDropped) ci.cancel();
    }

    @Inject(method = "clear", at = @At("TAIL"))
    private void powerworks$clearBattery(CallbackInfo ci) {
        // Runs after the original clear and resets the battery, the ownership record and the drop
        // flag.
        this.powerworks$setBatteryData(null);
        this.powerworks$vehicleAccess = VehicleAccessData.EMPTY;
        this.powerworks$engineDropped = false;
    }
}
