/*
 * Guards placement of power node blocks on the server when a ServerPlayer is placing. It checks
 * that the network saved data is available. For a player with no recorded home, it also checks
 * that assigning one would succeed. That trial assignment runs on a workspace rebuilt from
 * registry and workspace snapshots, not on data.workspace() itself. A refusal becomes a failed
 * placement with an overlay message.
 */
package com.cynovio.powerworks.item;

import com.cynovio.powerworks.access.NetworkRegistry;
import com.cynovio.powerworks.access.NetworkSavedData;
import com.cynovio.powerworks.access.NetworkWorkspace;
import com.cynovio.powerworks.block.PowerNodeBlock;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.item.context.BlockPlaceContext;

/** Refuses to place a power node when the placer could not be given a home network, checked on a copy of the saved state. */
public class NetworkBlockItem extends BlockItem {
    public NetworkBlockItem(Block block, Properties properties) { super(block, properties); }

    @Override public InteractionResult place(BlockPlaceContext context) {
        if (getBlock() instanceof PowerNodeBlock
                && context.getLevel() instanceof ServerLevel level && context.getPlayer() instanceof ServerPlayer player) {
            NetworkSavedData data = NetworkSavedData.get(level);
            boolean available = data.available();
            // Players who already have a recorded home skip the trial, so only first placements
            // can be refused for this reason.
            if (available && !data.workspace().hasRecordedHome(player.getUUID())) {
                NetworkWorkspace workspace = NetworkWorkspace.restore(NetworkRegistry.restore(data.registry().snapshot()),
                        data.workspace().snapshot());
                // Only IllegalArgumentException and IllegalStateException from the trial count as
                // a refusal; any other exception propagates out of place.
                try { workspace.home(player.getUUID(), UUID.randomUUID()); }
                catch (IllegalArgumentException | IllegalStateException preflightRefusal) { available = false; }
            }
            if (!available) {
                player.sendOverlayMessage(Component.translatable("message.powerworks.access_placement_denied"));
                return InteractionResult.FAIL;
            }
        }
        // Non-node blocks, client-side calls and non-player placers reach normal placement with no
        // network check.
        return super.place(context);
    }
}
