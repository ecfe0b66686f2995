// Stand-in for Minecraft's SubmitNodeStorage: a SubmitNodeCollector that records every submit, in world (or item) space.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** A submitted model part with the pose it was submitted with. */
    public record ModelPartSubmit(ModelPart part, Matrix4f pose, RenderType renderType, int lightCoords, Vec3 origin) {
        /** Where a point of the part's own boxes (1/16 block units, before the part's pose) lands in world space. */
        public Vec3 transform(float x, float y, float z) {
            PoseStack stack = new PoseStack();
            stack.last().pose().set(pose);
            part.translateAndRotate(stack);
            Vector3f at = stack.last().pose().transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f());
            return new Vec3(at.x + origin.x, at.y + origin.y, at.z + origin.z);
        }
    }

    /** One vertex of custom geometry; the position is in world space (the origin added). */
    public static final class Vertex {
        public double x, y, z;
        public int color = -1;
        public float u, v;
        public int overlay;
        public int light;
        public float normalX, normalY, normalZ;
        public float lineWidth;

        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    public record GeometrySubmit(RenderType renderType, List<Vertex> vertices) {
    }

    public record TextSubmit(String text, Matrix4f pose, float x, float y, int color, int lightCoords) {
    }

    private final Vec3 origin;
    private final List<ModelPartSubmit> modelParts = new ArrayList<>();
    private final List<GeometrySubmit> geometry = new ArrayList<>();
    private final List<TextSubmit> texts = new ArrayList<>();

    /** The origin is the camera position: it is added to recorded vertices to give world coordinates. */
    public SubmitNodeStorage(Vec3 origin) {
        this.origin = origin;
    }

    public SubmitNodeStorage() {
        this(Vec3.ZERO);
    }

    public Vec3 origin() {
        return origin;
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite) {
        if (part.visible) {
            modelParts.add(new ModelPartSubmit(part, new Matrix4f(pose.last().pose()), renderType, lightCoords, origin));
        }
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vertex> vertices = new ArrayList<>();
        renderer.render(pose.last().copy(), new Recorder(vertices));
        geometry.add(new GeometrySubmit(renderType, vertices));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                           int outlineColor) {
        texts.add(new TextSubmit(Font.plain(text), new Matrix4f(pose.last().pose()), x, y, color, lightCoords));
    }

    /** Every model part submitted, in drawing order. */
    public List<ModelPartSubmit> modelParts() {
        return modelParts;
    }

    public List<GeometrySubmit> geometry() {
        return geometry;
    }

    /** All vertices of custom geometry drawn with the given render type. */
    public List<Vertex> vertices(RenderType renderType) {
        return geometry.stream().filter(submit -> submit.renderType().equals(renderType))
                .flatMap(submit -> submit.vertices().stream()).toList();
    }

    public List<TextSubmit> texts() {
        return texts;
    }

    public List<String> strings() {
        return texts.stream().map(TextSubmit::text).toList();
    }

    public boolean isEmpty() {
        return modelParts.isEmpty() && geometry.isEmpty() && texts.isEmpty();
    }

    private final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices;
        private Vertex current;

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            current = new Vertex();
            current.x = x + origin.x;
            current.y = y + origin.y;
            current.z = z + origin.z;
            vertices.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            current.color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            current.overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            current.light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current.normalX = x;
            current.normalY = y;
            current.normalZ = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            current.lineWidth = width;
            return this;
        }
    }
}
