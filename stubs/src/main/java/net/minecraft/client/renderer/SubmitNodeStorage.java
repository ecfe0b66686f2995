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
    /** A submitted model part: the pose and render type it was submitted with. */
    public record ModelPartSubmit(Matrix4f pose, RenderType renderType, Vec3 origin) {
        /** Where a point of the part's own boxes (1/16 block units) lands in world space. */
        public Vec3 transform(float x, float y, float z) {
            Vector3f at = pose.transformPosition(x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f());
            return new Vec3(at.x + origin.x, at.y + origin.y, at.z + origin.z);
        }
    }

    /** One vertex of custom geometry, in world space (the origin added). */
    public static final class Vertex {
        public final double x, y, z;

        Vertex(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    public record GeometrySubmit(RenderType renderType, List<Vertex> vertices) {
    }

    private final Vec3 origin;
    private final List<ModelPartSubmit> modelParts = new ArrayList<>();
    private final List<GeometrySubmit> geometry = new ArrayList<>();
    private final List<String> strings = new ArrayList<>();

    /** The origin is the camera position: it is added to recorded vertices to give world coordinates. */
    public SubmitNodeStorage(Vec3 origin) {
        this.origin = origin;
    }

    public SubmitNodeStorage() {
        this(Vec3.ZERO);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite) {
        modelParts.add(new ModelPartSubmit(new Matrix4f(pose.last().pose()), renderType, origin));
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
        strings.add(Font.plain(text));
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

    /** The submitted texts, in drawing order. */
    public List<String> strings() {
        return strings;
    }

    /** Keeps the vertex positions; colour, texture, light and normals are not recorded. */
    private final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices;

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vertex(x + origin.x, y + origin.y, z + origin.z));
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
