/*
 * Takes over placement of prefab automobile items that carry an electric engine, a battery tag or
 * a non-adoptable ownership record, and leaves plain unowned prefabs to the original useOn. On the
 * server it resolves the frame, wheel and engine from the item data and builds the
 * AutomobileEntity directly. It then sets ownership from VehicleAccessService.placement and the
 * battery on the entity, and spawns it. Only after the spawn succeeds is the stack stripped of
 * battery and ownership and reduced by one.
 */
package com.cynovio.powerworks.mixin.automobility;

import com.cynovio.powerworks.access.VehicleAccessData;
import com.cynovio.powerworks.access.VehicleAccessService;
import com.cynovio.powerworks.compat.automobility.AutomobilityBridge;
import com.cynovio.powerworks.compat.automobility.VehicleBatteryAccess;
import com.cynovio.powerworks.compat.automobility.VehicleNetworkAccess;

import io.github.foundationgames.automobility.automobile.AutomobileData;
import io.github.foundationgames.automobility.automobile.AutomobileEngine;
import io.github.foundationgames.automobility.automobile.AutomobileFrame;
import io.github.foundationgames.automobility.automobile.AutomobileWheel;
import io.github.foundationgames.automobility.entity.AutomobileEntity;
import io.github.foundationgames.automobility.entity.AutomobilityEntities;
import io.github.foundationgames.automobility.item.AutomobilityItems;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.foundationgames.automobility.item.AutomobileItem", remap = false)
public abstract class AutomobileItemMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void powerworks$placeOwnedElectricPrefab(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        ItemStack stack = context.getItemInHand();
        if (stack.isEmpty()) { cir.setReturnValue(InteractionResult.FAIL); return; }
        // A missing data component falls back to DEFAULT, and below any id missing from its
        // registry resolves to the matching EMPTY part through Holder.direct.
        AutomobileData data = stack.get(AutomobilityItems.COMPONENT_AUTOMOBILE_DATA.require());
        if (data == null) data = AutomobileData.DEFAULT;
        RegistryAccess registries = context.getLevel().registryAccess();
        Holder<AutomobileEngine> engine = registries.lookupOrThrow(AutomobileEngine.REGISTRY)
                .get(data.engine()).map(r -> (Holder<AutomobileEngine>)r).orElseGet(() -> Holder.direct(AutomobileEngine.EMPTY));
        boolean electric = AutomobilityBridge.isElectric(engine);
        Tag battery = AutomobilityBridge.rawBatteryFromStack(stack);
        // Plain unowned prefabs are placed by the original handling
        if (!electric && battery == null && VehicleAccessData.fromStack(stack).canAdopt()) return;
        // A battery on a non-electric prefab, or a battery that does not decode, makes placement
        // fail.
        if (battery != null && (!electric || AutomobilityBridge.decodeRawBattery(battery) == null)) {
            cir.setReturnValue(InteractionResult.FAIL); return;
        }
        if (!AutomobilityBridge.canTransferStack(stack)) { cir.setReturnValue(InteractionResult.FAIL); return; }
        // The client answers SUCCESS without spawning; the server performs the actual placement.
        if (context.getLevel().isClientSide()) { cir.setReturnValue(InteractionResult.SUCCESS); return; }
        if (!(context.getPlayer() instanceof ServerPlayer player)) { cir.setReturnValue(InteractionResult.FAIL); return; }
        VehicleAccessData ownership;
        // A denied placement shows the overlay message and fails before any entity is built,
        // leaving the stack untouched.
        try { ownership = VehicleAccessService.placement(player, VehicleAccessData.fromStack(stack)); }
        catch (IllegalArgumentException | IllegalStateException | SecurityException denied) {
            player.sendOverlayMessage(Component.translatable("message.powerworks.vehicle_access_denied"));
            cir.setReturnValue(InteractionResult.FAIL); return;
        }
        Holder<AutomobileFrame> frame = registries.lookupOrThrow(AutomobileFrame.REGISTRY)
                .get(data.frame()).map(r -> (Holder<AutomobileFrame>)r).orElseGet(() -> Holder.direct(AutomobileFrame.EMPTY));
        Holder<AutomobileWheel> wheel = registries.lookupOrThrow(AutomobileWheel.REGISTRY)
                .get(data.wheel()).map(r -> (Holder<AutomobileWheel>)r).orElseGet(() -> Holder.direct(AutomobileWheel.EMPTY));
        AutomobileEntity automobile = new AutomobileEntity(AutomobilityEntities.AUTOMOBILE.require(), context.getLevel());
        automobile.setPos(context.getClickLocation());
        automobile.setYRot(context.getHorizontalDirection().toYRot());
        automobile.setXRot(0F);
        automobile.setComponents(frame, wheel, engine);
        ((VehicleNetworkAccess)automobile).powerworks$setVehicleAccess(ownership);
        VehicleBatteryAccess access = (VehicleBatteryAccess)automobile;
        // An electric prefab without a battery gets a fresh empty one, the same rule the assembler
        // uses.
        access.powerworks$setRawBatteryData(battery == null && electric
                ? AutomobilityBridge.newEmptyBattery() : battery);
        // If the spawn is refused the stack keeps its battery and ownership. Clearing happens on
        // the whole stack before shrinking, so a stack of two leaves one item with no battery tag
        // and EMPTY ownership.
        if (!context.getLevel().addFreshEntity(automobile)) { cir.setReturnValue(InteractionResult.FAIL); return; }
        AutomobilityBridge.rawBatteryToStack(stack, null);
        VehicleAccessData.EMPTY.toStack(stack);
        stack.shrink(1);
        cir.setReturnValue(InteractionResult.SUCCESS_SERVER);
    }
}
