/*
 * Places the water pump while guarding its stored-water item data: stacks whose data fails
 * validation cannot be placed, and the tooltip shows the stored volume or an error in red. The
 * water is read into the block entity by WaterPumpBlock.setPlacedBy during super.place, and only
 * after that does place clear the data from the held stack. A stack that survives placement, as in
 * creative mode, therefore no longer carries the water.
 */
package com.cynovio.powerworks.water;

import com.cynovio.powerworks.item.NetworkBlockItem;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class WaterPumpBlockItem extends NetworkBlockItem {
	public WaterPumpBlockItem(Block block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		ItemStack stack = context.getItemInHand();
		if (stack.isEmpty()) {
			return InteractionResult.FAIL;
		}
		WaterPumpItemData.Water water = WaterPumpItemData.read(stack);
		if (!water.valid()) {
			// The warning is sent only on the server side.
			if (!context.getLevel().isClientSide() && context.getPlayer() != null) {
				context.getPlayer().sendOverlayMessage(Component.translatable("message.powerworks.water_pump_invalid"));
			}
			return InteractionResult.FAIL;
		}
		InteractionResult result = super.place(context);
		// Cleared only when data was present and placement went through.
		if (water.present() && result.consumesAction() && !context.getLevel().isClientSide()) {
			WaterPumpItemData.clear(stack);
		}
		return result;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
			Consumer<Component> consumer, TooltipFlag type) {
		super.appendHoverText(stack, context, display, consumer, type);
		WaterPumpItemData.Water water = WaterPumpItemData.read(stack);
		// Passes the stored volume and the 16000 mL capacity as arguments to the message.
		consumer.accept(Component.translatable(
				water.valid() ? "gui.powerworks.water_pump.precise" : "message.powerworks.water_pump_invalid",
				water.volumeMl(), 16000)
				.withStyle(water.valid() ? ChatFormatting.GRAY : ChatFormatting.RED));
		// Five fixed grey description lines follow the water line.
		for (String key : new String[] {"intake", "hoses", "power", "controls", "mining"}) {
			consumer.accept(Component.translatable("tooltip.powerworks.water_pump." + key).withStyle(ChatFormatting.GRAY));
		}
	}
}
