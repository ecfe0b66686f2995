/*
 * Block for coal and fuel combustion generators that stores facing, lit and enabled state, builds
 * outline shapes per facing and routes player use to its block entity. Apart from the fuel bridge
 * and the passes to default handling, use ends in interact. On the server, interact toggles the
 * generator for a player who is not sneaking; for a sneaking player it opens the menu or, for
 * liquid generators, shows the meter. useItemOn and useWithoutItem filter which hand and item
 * combinations get through, and the callback from registerInteractions lets sneaking item uses
 * reach coal generators. animateTick emits smoke while LIT is set, at an outlet rotated to the
 * facing.
 */
package com.cynovio.powerworks.generation;

import com.cynovio.powerworks.block.PowerNodeBlock;
import com.cynovio.powerworks.compat.PumpsFuelBridge;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CombustionGeneratorBlock extends PowerNodeBlock {
    /**
     * Direction the front faces; shapes and the smoke outlet are defined for NORTH and rotated
     * from there.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * ENABLED flips on plain use, and each flip also clears LIT, which gates the smoke particles.
     */
    public static final BooleanProperty ENABLED = BlockStateProperties.ENABLED;

    /** Coal generator shapes, indexed by clockwise quarter turns from north. */
    private static final VoxelShape[] COAL_SHAPES = {
        coalShape(0), coalShape(1), coalShape(2), coalShape(3)
    };
    /** Fuel generator shapes, indexed by clockwise quarter turns from north. */
    private static final VoxelShape[] FUEL_SHAPES = {
        fuelShape(0), fuelShape(1), fuelShape(2), fuelShape(3)
    };

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext context
    ) {
        // Shapes are precomputed for all four facings, so this only picks one by kind and facing.
        return kind() == Kind.COAL_GENERATOR
                ? COAL_SHAPES[turns(state.getValue(FACING))]
                : FUEL_SHAPES[turns(state.getValue(FACING))];
    }

    /**
     * Clockwise quarter turns from north; NORTH falls to the default of 0.
     */
    private static int turns(final Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    // Boxes as {x1,y1,z1,x2,y2,z2} for a north-facing block.
    private static VoxelShape coalShape(final int turns) {
        // Pixel coordinates 0..16 for a north-facing block; rotatedShape turns them for the other
        // facings.
        final double[][] bounds = {
            {0, 0, 0, 16, 2, 16},       // base
            {1, 2, 4, 10, 13, 13},
            {2, 3, 1, 9, 11, 4},
            {2, 13, 8, 8, 16, 14},
            {10, 2, 3, 16, 10, 13},
            {5, 5, 13, 11, 11, 16}
        };
        return rotatedShape(bounds, turns);
    }

    private static VoxelShape fuelShape(final int turns) {
        return rotatedShape(new double[][] {
            {0, 0, 0, 16, 2, 16},       // base
            {2, 2, 2, 11, 12, 13},
            {7, 10, 2, 11, 13, 4},
            {11, 2, 4, 15, 14, 13},
            {6, 11, 6, 10, 16, 10},
            {5, 5, 13, 11, 11, 16}
        }, turns);
    }

    /**
     * Turns each box a quarter clockwise per step by mapping (x, z) to (16 - z, x), leaving
     * heights alone; one turn of {10,2,3,16,10,13} gives x from 16-13=3 to 16-3=13 and z from 10
     * to 16, that is {3,2,10,13,10,16}.
     */
    private static VoxelShape rotatedShape(final double[][] bounds, final int turns) {
        VoxelShape result = Shapes.empty();
        for (final double[] box : bounds) {
            double x1 = box[0];
            double z1 = box[2];
            double x2 = box[3];
            double z2 = box[5];
            for (int turn = 0; turn < turns; turn++) {
                // Both new x bounds come from the old z bounds, so they are computed before z is
                // overwritten.
                final double nextX1 = 16 - z2;
                final double nextX2 = 16 - z1;
                z1 = x1;
                z2 = x2;
                x1 = nextX1;
                x2 = nextX2;
            }
            // Boxes are unioned, and optimize then merges them into a simpler shape.
            result = Shapes.or(result, Block.box(x1, box[1], z1, x2, box[4], z2));
        }
        return result.optimize();
    }

    /**
     * Lets a sneaking use with a held non-block item reach a coal generator before normal block use.
     */
    public static void registerInteractions() {
        // Fabric calls this before normal block use; returning PASS lets the use continue as
        // usual.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            final var held = player.getItemInHand(hand);
            // Only a sneaking, non-spectator use with a non-block, non-meter item goes on; an
            // offhand use is also skipped while the main hand holds a block item, so block
            // placement is left alone.
            if (player.isSpectator()
                    || !player.isShiftKeyDown()
                    || held.isEmpty()
                    || held.getItem() instanceof EnergyMeterItem
                    || held.getItem() instanceof BlockItem
                    || hand == InteractionHand.OFF_HAND
                            && player.getMainHandItem().getItem() instanceof BlockItem) {
                return InteractionResult.PASS;
            }
            final var pos = hit.getBlockPos();
            final var state = level.getBlockState(pos);
            // Only coal generators are handled here, and since the player is sneaking, interact
            // takes its menu or meter branch rather than toggling.
            return state.getBlock() instanceof CombustionGeneratorBlock block
                    && block.kind() == Kind.COAL_GENERATOR
                    ? block.interact(state, level, pos, player)
                    : InteractionResult.PASS;
        });
    }

    public CombustionGeneratorBlock(final BlockBehaviour.Properties properties, final Kind kind) {
        super(properties, kind);
        // PowerNodeBlock serves other kinds as well; this block accepts only the two generator
        // kinds.
        if (kind != Kind.COAL_GENERATOR && kind != Kind.FUEL_GENERATOR) {
            throw new IllegalArgumentException("Generator kind required");
        }
        // New generators start facing north, unlit and enabled.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(ENABLED, true));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT, ENABLED);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Points the front at the placing player by taking the opposite of their horizontal look
        // direction.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is applied as the rotation it implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new CombustionGeneratorBlockEntity(pos, state);
    }

    /**
     * Checks run in order and the first match wins: meters, sneaking block placement and an empty
     * main hand with a filled offhand pass; a fuel generator then tries the fuel bridge; a coal
     * generator treats any held item like a bare hand; anything else goes to the parent.
     */
    @Override
    protected InteractionResult useItemOn(
            final ItemStack stack,
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final InteractionHand hand,
            final BlockHitResult hit
    ) {
        // Energy meters handle their own use.
        if (stack.getItem() instanceof EnergyMeterItem) {
            return InteractionResult.PASS;
        }
        // Lets a sneaking player place a block against the generator.
        if (player.isShiftKeyDown() && stack.getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // An empty main hand with a filled offhand does not interact here.
        if (hand == InteractionHand.MAIN_HAND
                && stack.isEmpty()
                && !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        // A fuel generator returns SUCCESS only when the bridge handles the use; otherwise the
        // checks continue.
        if (kind() == Kind.FUEL_GENERATOR
                && level.getBlockEntity(pos) instanceof CombustionGeneratorBlockEntity generator
                && PumpsFuelBridge.tryInteract(generator, player, hand)) {
            return InteractionResult.SUCCESS;
        }
        // A held item on a coal generator acts like a bare-hand use, so a plain click toggles it.
        if (kind() == Kind.COAL_GENERATOR && !stack.isEmpty()) {
            return interact(state, level, pos, player);
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player,
            final BlockHitResult hit
    ) {
        // Only a use with both hands empty toggles or opens the generator.
        if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            return interact(state, level, pos, player);
        }
        return InteractionResult.PASS;
    }

    private InteractionResult interact(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Player player
    ) {
        // Spectators pass without side effects.
        if (player.isSpectator()) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; the server applies the toggle or
        // opens the screen.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof CombustionGeneratorBlockEntity generator) {
            if (!player.isShiftKeyDown()) {
                // The new ENABLED value inverts the current one, LIT is cleared with it, and
                // UPDATE_ALL notifies neighbours and sends the change to clients.
                final var enabled = !state.getValue(ENABLED);
                level.setBlock(pos, state.setValue(ENABLED, enabled).setValue(LIT, false), Block.UPDATE_ALL);
                player.sendOverlayMessage(Component.translatable(
                        "message.powerworks.generator_" + (enabled ? "enabled" : "disabled")));
            } else if (generator.liquid()) {
                // Liquid generators show their meter instead of a menu.
                generator.showMeter(player);
            } else {
                player.openMenu(generator);
            }
        }
        // Success is returned even when no generator block entity is found.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void animateTick(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final RandomSource random
    ) {
        // Lit blocks emit smoke on about one call in five.
        if (!state.getValue(LIT) || random.nextInt(5) != 0) {
            return;
        }
        // Fuel generators keep the centred 0.5, 0.5 position.
        double x = 0.5;
        double z = 0.5;
        if (kind() == Kind.COAL_GENERATOR) {
            x = 0.3125; // smoke outlet for a north-facing block
            z = 0.6875;
            // Rotates the outlet the same way as the boxes, with (x, z) becoming (1 - z, x) per
            // turn; facing east moves (0.3125, 0.6875) to (0.3125, 0.3125).
            for (int turn = 0; turn < turns(state.getValue(FACING)); turn++) {
                final double nextX = 1 - z;
                z = x;
                x = nextX;
            }
        }
        // Smoke starts just above the top face and drifts slowly upward.
        level.addParticle(ParticleTypes.SMOKE, pos.getX() + x, pos.getY() + 1.05,
                pos.getZ() + z, 0, 0.04, 0);
    }
}
