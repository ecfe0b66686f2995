// Stand-in for Minecraft's ServerboundMoveVehiclePacket: the client moving its vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround) implements Packet<ServerGamePacketListener> {
}
