package com.cynovio.powerworks.vehicle;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

/** Player feedback for charger interactions. */
public final class ChargerInteractionFeedback {
	private ChargerInteractionFeedback() {
	}

	/** Tells the player, on the server side, that the charger assembly is incomplete and fails the interaction. */
	public static InteractionResult incomplete(Player player) {
		// The message is sent only on the server, while FAIL is returned on both sides so they
		// agree on the outcome.
		if (!player.level().isClientSide())
			player.sendOverlayMessage(Component.translatable("message.powerworks.charger_assembly_incomplete"));
		return InteractionResult.FAIL;
	}
}
