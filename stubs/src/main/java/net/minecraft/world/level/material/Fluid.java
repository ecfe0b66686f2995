// Stand-in for Minecraft's Fluid: a kind of fluid (empty, water source, flowing water).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class Fluid {
    private final String family;
    private final boolean source;
    private final FluidState defaultState;

    Fluid(String family, boolean source) {
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this, family.isEmpty() ? 0 : 8, false);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isSource(FluidState state) { return source; }

    public boolean isSame(Fluid other) { return family.equals(other.family); }

    /** Tag membership by family: the water fluids are in minecraft:water, and so on. */
    public boolean is(TagKey<Fluid> tag) {
        return !family.isEmpty() && tag.location().getNamespace().equals("minecraft") && tag.location().getPath().equals(family);
    }

    protected boolean isEmpty() { return family.isEmpty(); }

    public BlockState createLegacyBlock(FluidState state) {
        if (family.isEmpty()) return Blocks.AIR.defaultBlockState();
        // A falling flow gets level 8 here, whereas Minecraft gives it 8 plus (8 minus the
        // amount).
        int level = source ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, level);
    }

    @Override public String toString() { return family.isEmpty() ? "empty" : (source ? "" : "flowing_") + family; }
}
