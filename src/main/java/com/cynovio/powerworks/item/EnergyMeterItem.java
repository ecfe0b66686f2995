/*
 * Opens energy diagnostics when the meter is used on a power node, wind turbine or crusher. A
 * sneaking player with MANAGE permission on a node gets network management instead. Vehicle
 * charger parts are resolved to their assembly on the server, and an incomplete charger fails
 * there. Any other block passes, leaving the interaction to other handlers. The client only
 * reports success; screens are opened from the server.
 */
package com.cynovio.powerworks.item;

import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.access.NetworkManagement;
import com.cynovio.powerworks.access.NetworkPermission;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.diagnostics.MeterDiagnostics;
import com.cynovio.powerworks.industry.CrusherBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlockEntity;
import com.cynovio.powerworks.wind.WindTurbineBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Opens diagnostics for energy-bearing blocks; sneaking on a node the player may manage opens network management instead. */
public final class EnergyMeterItem extends Item {
    public EnergyMeterItem(Properties properties) { super(properties); }

    @Override public InteractionResult useOn(UseOnContext context) {
        // Shifting block coordinates right by 4 gives chunk coordinates, flooring for negatives: x
        // = 37 gives chunk 2, and x = -1 gives chunk -1. If that chunk isn't loaded, the server
        // fails the use without touching the block entity.
        if (context.getLevel() instanceof ServerLevel level && level.getChunkSource().getChunkNow(context.getClickedPos().getX() >> 4, context.getClickedPos().getZ() >> 4) == null) return InteractionResult.FAIL;
        BlockEntity block = context.getLevel().getBlockEntity(context.getClickedPos());
        // The client returns at once for charger parts, so the part-to-assembly resolution below
        // only runs on the server.
        if (context.getLevel().isClientSide() && block instanceof VehicleChargerPartBlockEntity) return InteractionResult.SUCCESS;
        if (block instanceof VehicleChargerPartBlockEntity) block = VehicleChargerAssembly.resolve(context.getLevel(), context.getClickedPos());
        if (!context.getLevel().isClientSide() && block instanceof VehicleChargerBlockEntity core && !VehicleChargerAssembly.complete(core)) return InteractionResult.FAIL;
        // Other blocks return PASS, so their own use behaviour still applies.
        if (!(block instanceof PowerNodeBlockEntity) && !(block instanceof WindTurbineBlockEntity) && !(block instanceof CrusherBlockEntity)) return InteractionResult.PASS;
        if (!context.getLevel().isClientSide() && context.getPlayer() != null) {
            // The management branch needs all four conditions. Otherwise the same player gets
            // diagnostics.
            if (block instanceof PowerNodeBlockEntity node && context.getPlayer() instanceof ServerPlayer player && player.isShiftKeyDown()
                    && NetworkAccessService.permits(player.level(), node, player.getUUID(), NetworkPermission.MANAGE)) {
                NetworkManagement.open(player, node); return InteractionResult.SUCCESS;
            }
            if (context.getPlayer() instanceof ServerPlayer player) MeterDiagnostics.open(player, block);
        }
        return InteractionResult.SUCCESS;
    }
}
