// Stand-in for Minecraft's TextureAtlasSprite: a texture in an atlas (the mod passes none).
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
}
