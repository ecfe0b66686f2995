/*
 * Ties a node to a network together with the owner recorded when it was bound. The network counts
 * as authorized only while the registry says that owner still owns it.
 */
package com.cynovio.powerworks.access;

import java.util.Optional;
import java.util.UUID;

public record NetworkBinding(UUID network,UUID owner) {
	public NetworkBinding{NetworkPolicy.validIdentity(network);NetworkPolicy.validIdentity(owner);}
	public UUID authorizedNetwork(NetworkRegistry registry){var policy=registry.policy(network);return policy!=null&&owner.equals(policy.owner())?network:null;}

	public static Optional<NetworkBinding> parse(String network,String owner){
		// Accepts only canonical UUID strings, because the parsed value must print back
		// identically. Any parse failure gives an empty result.
		try{var n=UUID.fromString(network);var o=UUID.fromString(owner);if(!n.toString().equals(network)||!o.toString().equals(owner))return Optional.empty();return Optional.of(new NetworkBinding(n,o));}catch(IllegalArgumentException|NullPointerException invalid){return Optional.empty();}
	}
}
