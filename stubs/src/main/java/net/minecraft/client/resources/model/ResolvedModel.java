// Stand-in for Minecraft's ResolvedModel: a model file with its parents resolved.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.TextureSlots;

public interface ResolvedModel {
    TextureSlots getTopTextureSlots();
}
