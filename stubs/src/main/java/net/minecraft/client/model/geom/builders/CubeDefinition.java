// Stand-in for Minecraft's CubeDefinition: one unbaked box.
package net.minecraft.client.model.geom.builders;

public record CubeDefinition(float x, float y, float z, float width, float height, float depth, int texU, int texV) {
}
