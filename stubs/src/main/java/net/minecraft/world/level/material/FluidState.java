// Stand-in for Minecraft's FluidState: a fluid with its amount (8 for a source) and falling flag.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stores amount and falling as plain fields, unlike Minecraft, where FluidState is a state holder
 * and its fluid reads the amount from the state's properties.
 */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return fluid; }

    public boolean isSource() { return fluid.isSource(this); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public int getAmount() { return amount; }

    public boolean isFalling() { return falling; }

    public float getOwnHeight() { return amount / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return fluid.isSame(level.getFluidState(pos.above()).getType()) && !isEmpty() ? 1.0F : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        return Shapes.box(0.0, 0.0, 0.0, 1.0, getHeight(level, pos), 1.0);
    }

    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }

    @Override public String toString() { return "FluidState[" + fluid + ", amount=" + amount + (falling ? ", falling" : "") + "]"; }
}
