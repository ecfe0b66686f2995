// Stand-in for Minecraft's PartPose: offset and rotation of a model part (only the zero pose is used).
package net.minecraft.client.model.geom;

public final class PartPose {
    public static final PartPose ZERO = new PartPose();

    private PartPose() {
    }
}
