// Stand-in for Minecraft's BlockGetter: read access to block states, fluids and block entities, plus the block ray cast.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the blocks between the context's ends and returns the nearest hit of a block or fluid shape. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = from.subtract(to);
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        double x0 = Mth.lerp(-1.0E-7, from.x, to.x), y0 = Mth.lerp(-1.0E-7, from.y, to.y), z0 = Mth.lerp(-1.0E-7, from.z, to.z);
        double x1 = Mth.lerp(-1.0E-7, to.x, from.x), y1 = Mth.lerp(-1.0E-7, to.y, from.y), z1 = Mth.lerp(-1.0E-7, to.z, from.z);
        int x = Mth.floor(x0), y = Mth.floor(y0), z = Mth.floor(z0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        BlockHitResult hit = clipBlock(context, cursor);
        if (hit != null) return hit;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx, ty = sy == 0 ? Double.MAX_VALUE : sy / dy,
                tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? 1.0 - Mth.frac(x0) : Mth.frac(x0));
        double ny = ty * (sy > 0 ? 1.0 - Mth.frac(y0) : Mth.frac(y0));
        double nz = tz * (sz > 0 ? 1.0 - Mth.frac(z0) : Mth.frac(z0));
        while (nx <= 1.0 || ny <= 1.0 || nz <= 1.0) {
            if (nx < ny) {
                if (nx < nz) { x += sx; nx += tx; } else { z += sz; nz += tz; }
            } else if (ny < nz) { y += sy; ny += ty; } else { z += sz; nz += tz; }
            hit = clipBlock(context, cursor.set(x, y, z));
            if (hit != null) return hit;
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    private @Nullable BlockHitResult clipBlock(ClipContext context, BlockPos.MutableBlockPos cursor) {
        BlockPos pos = cursor.immutable();
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        Vec3 from = context.getFrom(), to = context.getTo();
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        // The hit here comes from the context's shape alone; Minecraft's clip also tests the
        // block's interaction shape through clipWithInteractionOverride and may take that face.
        BlockHitResult blockHit = blockShape.isEmpty() ? null : blockShape.clip(from, to, pos);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(from, to, pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }
}
