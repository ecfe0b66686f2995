/*
 * Static helpers that link power nodes to access networks. When a node is placed, it is bound to
 * the placer's home network. Permission checks resolve the node's binding to a network that is
 * still authorized, then ask the registry.
 */
package com.cynovio.powerworks.access;

import com.cynovio.powerworks.block.PowerNodeBlockEntity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class NetworkAccessService {
	private NetworkAccessService()
	{}

	public static void placed(ServerLevel level, PowerNodeBlockEntity node, ServerPlayer placer) {
		// The binding is cleared first, so a null placer or unavailable data leaves the node
		// unbound.
		NetworkSavedData.requireThread(level); node.setNetworkBinding(null);
		if(placer==null)return; NetworkSavedData data=NetworkSavedData.get(level); if(!data.available())return;
		// If the home network cannot be obtained, the node stays unbound and the placer gets an
		// overlay message.
		try{NetworkPolicy policy=data.homeNetwork(level,placer.getUUID()); node.setNetworkBinding(new NetworkBinding(policy.id(),placer.getUUID()));}catch(IllegalArgumentException|IllegalStateException exhausted){placer.sendOverlayMessage(Component.translatable("message.powerworks.access_placement_denied"));}
	}

	/**
	 * Returns null for an unbound node, or when the binding's owner no longer owns the network.
	 */
	public static UUID network(NetworkRegistry registry,PowerNodeBlockEntity node){var binding=node.networkBinding();return binding==null?null:binding.authorizedNetwork(registry);}

	/**
	 * Returns false when the data is unavailable. A null network is passed on to the registry as
	 * is.
	 */
	public static boolean permits(ServerLevel level,PowerNodeBlockEntity node,UUID player,NetworkPermission permission){var data=NetworkSavedData.get(level);return data.available()&&data.registry().permits(network(data.registry(),node),player,permission);}
}
