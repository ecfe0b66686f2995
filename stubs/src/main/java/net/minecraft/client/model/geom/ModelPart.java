// Stand-in for Minecraft's ModelPart: a baked part; its boxes are not kept, as nothing here draws them.
package net.minecraft.client.model.geom;

public final class ModelPart {
}
