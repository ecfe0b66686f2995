/*
 * Registers Fabric callbacks that guard power nodes against use and breaking. A node is found
 * directly, through a vehicle charger assembly, or as a loaded steam station. Use requires VIEW,
 * OPERATE or MANAGE depending on the held items and sneaking, after a few public-use exemptions.
 * Breaking requires MANAGE. A denial shows an overlay message and cancels the action.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.bank.BatteryBankBlockEntity;
import com.cynovio.powerworks.block.CircuitBreakerBlockEntity;
import com.cynovio.powerworks.block.EnergySwitchBlockEntity;
import com.cynovio.powerworks.block.PowerNodeBlockEntity;
import com.cynovio.powerworks.item.EnergyMeterItem;
import com.cynovio.powerworks.steam.SteamStationService;
import com.cynovio.powerworks.vehicle.ChargerInteractionFeedback;
import com.cynovio.powerworks.vehicle.VehicleChargerAssembly;
import com.cynovio.powerworks.vehicle.VehicleChargerBlockEntity;
import com.cynovio.powerworks.vehicle.VehicleChargerPartBlock;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;

public final class NetworkInteractionGuard {
	private NetworkInteractionGuard()
	{}

	public static void register() {
		UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
			if (!(level instanceof ServerLevel server)) return InteractionResult.PASS;
			// Clicks in an unloaded chunk fail. The shift by 4 turns block coordinates into chunk
			// coordinates, so x = -1 gives chunk -1.
			if(server.getChunkSource().getChunkNow(hit.getBlockPos().getX()>>4,hit.getBlockPos().getZ()>>4)==null)return InteractionResult.FAIL;
			var entity=level.getBlockEntity(hit.getBlockPos());
			PowerNodeBlockEntity node=entity instanceof PowerNodeBlockEntity direct?direct:VehicleChargerAssembly.resolve(level,hit.getBlockPos());
			if(node==null)node=SteamStationService.loadedStation(server,hit.getBlockPos());
			// A charger part that cannot be resolved to an assembly gets the incomplete-charger
			// feedback instead of passing.
			if(node==null&&level.getBlockState(hit.getBlockPos()).getBlock() instanceof VehicleChargerPartBlock)return ChargerInteractionFeedback.incomplete(player);
			if(node==null)return InteractionResult.PASS;
			var held=player.getItemInHand(hand);
			// Sneaking with a block item lets players place blocks against a node without any
			// network rights.
			if(player.isShiftKeyDown()&&held.getItem() instanceof BlockItem)return InteractionResult.PASS;
			if(node instanceof VehicleChargerBlockEntity charger&&!VehicleChargerAssembly.complete(charger))return ChargerInteractionFeedback.incomplete(player);
			// An empty main hand on a charger that allows public cable use passes. Holding a meter
			// in the off hand still goes through the permission check.
			if(!player.isShiftKeyDown()&&hand==InteractionHand.MAIN_HAND&&held.isEmpty()&&!(player.getOffhandItem().getItem() instanceof EnergyMeterItem)&&player instanceof ServerPlayer serverPlayer&&node instanceof VehicleChargerBlockEntity cableCharger&&cableCharger.permitsPublicCable(serverPlayer))return InteractionResult.PASS;
			if(hand==InteractionHand.MAIN_HAND&&player instanceof ServerPlayer outletActor&&node instanceof PublicOutletBlockEntity outlet&&outlet.permitsFrontUse(outletActor,hit.getDirection()))return InteractionResult.PASS;
			// The later assignments override this one, so their order decides which permission
			// wins.
			NetworkPermission required=held.getItem() instanceof EnergyMeterItem?NetworkPermission.VIEW:NetworkPermission.OPERATE;
			if((node instanceof EnergySwitchBlockEntity||node instanceof CircuitBreakerBlockEntity)&&held.isEmpty()&&hand==InteractionHand.MAIN_HAND&&player.getOffhandItem().getItem() instanceof EnergyMeterItem)required=NetworkPermission.VIEW;
			if((node instanceof EnergySwitchBlockEntity||node instanceof CircuitBreakerBlockEntity)&&player.isShiftKeyDown()&&held.isEmpty()&&!(player.getOffhandItem().getItem() instanceof EnergyMeterItem))required=NetworkPermission.MANAGE;
			// Sneaking on a battery bank needs only VIEW, whatever is held.
			if(node instanceof BatteryBankBlockEntity&&player.isShiftKeyDown())required=NetworkPermission.VIEW;
			if(NetworkAccessService.permits(server,node,player.getUUID(),required))return InteractionResult.PASS;
			player.sendOverlayMessage(Component.translatable("message.powerworks.access_denied")); return InteractionResult.FAIL;
		});
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> {
			if (!(level instanceof ServerLevel server)) return true;
			// Break uses the same node resolution. An unresolved charger part cannot be broken,
			// and blocks that are not nodes are unaffected.
			PowerNodeBlockEntity node=entity instanceof PowerNodeBlockEntity direct?direct:VehicleChargerAssembly.resolve(level,pos);if(node==null)node=SteamStationService.loadedStation(server,pos);if(node==null&&state.getBlock() instanceof VehicleChargerPartBlock)return false;if(node==null)return true;if(NetworkAccessService.permits(server,node,player.getUUID(),NetworkPermission.MANAGE))return true;player.sendOverlayMessage(Component.translatable("message.powerworks.access_denied")); return false;
		});
	}
}
