// Stand-in for Minecraft's ModelPart: baked boxes with a pose and children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void loadPose(PartPose pose) {
        setPos(pose.x(), pose.y(), pose.z());
        setRotation(pose.xRot(), pose.yRot(), pose.zRot());
    }

    /** Applies this part's offset (in 1/16 block) and rotation, as drawing does. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** One box, in 1/16 block units relative to its part. */
    public static final class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
