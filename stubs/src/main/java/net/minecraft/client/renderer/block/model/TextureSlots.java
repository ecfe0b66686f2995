// Stand-in for Minecraft's TextureSlots: texture names of a resolved model.
package net.minecraft.client.renderer.block.model;

import java.util.Map;

public record TextureSlots(Map<String, String> textures) {
}
