// Stand-in for Minecraft's SpecialModelRenderer: draws an item layer from an argument taken from the stack.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                boolean foil, int outlineColor);

    void getExtents(Consumer<Vector3fc> output);

    T extractArgument(ItemStack stack);
}
