// Stand-in for Minecraft's TextureSlots: texture names of a resolved model (none are read here).
package net.minecraft.client.renderer.block.model;

public final class TextureSlots {
}
