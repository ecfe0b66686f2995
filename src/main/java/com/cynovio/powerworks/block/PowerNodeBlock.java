package com.cynovio.powerworks.block;

import com.cynovio.powerworks.Powerworks;
import com.cynovio.powerworks.access.NetworkAccessService;
import com.cynovio.powerworks.energy.VoltageTier;
import com.cynovio.powerworks.item.EnergyMeterItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Base block of every device on the power network. The kind fixes the voltage tier and whether
 * the node is a transformer or a solar collector; the block adds no state properties of its own.
 */
public class PowerNodeBlock extends Block implements EntityBlock {
    /**
     * The tier is the one every port of the kind reports, so it must match physicalPort. A
     * transformer's tier is its input side.
     */
    public enum Kind {
        CABLE(VoltageTier.LV),
        HV_CABLE(VoltageTier.HV),
        HV_POLE(VoltageTier.HV),
        HV_MAST(VoltageTier.HV),
        STEP_UP(VoltageTier.LV),
        STEP_DOWN(VoltageTier.HV),
        LV_SWITCH(VoltageTier.LV),
        HV_SWITCH(VoltageTier.HV),
        LV_BREAKER(VoltageTier.LV),
        HV_BREAKER(VoltageTier.HV),
        BATTERY(VoltageTier.LV),
        BATTERY_BANK(VoltageTier.LV),
        LAMP(VoltageTier.LV),
        WIND_BASE(VoltageTier.HV),
        SOLAR(VoltageTier.LV),
        SOLAR_RACK(VoltageTier.LV),
        COAL_GENERATOR(VoltageTier.LV),
        FUEL_GENERATOR(VoltageTier.LV),
        STEAM_GENERATOR(VoltageTier.HV),
        FURNACE(VoltageTier.LV),
        HEATER(VoltageTier.HV),
        WATER_PUMP(VoltageTier.LV),
        CHARGER(VoltageTier.LV),
        MOTOR(VoltageTier.LV),
        PUBLIC_OUTLET(VoltageTier.LV);

        private final VoltageTier tier;

        Kind(VoltageTier tier) {
            this.tier = tier;
        }

        public VoltageTier tier() {
            return tier;
        }
    }

    private final Kind kind;

    public PowerNodeBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = java.util.Objects.requireNonNull(kind);
    }

    public Kind kind() {
        return kind;
    }

    public VoltageTier tier() {
        return kind.tier();
    }

    public boolean solar() {
        return kind == Kind.SOLAR || kind == Kind.SOLAR_RACK;
    }

    public boolean transformer() {
        return kind == Kind.STEP_UP || kind == Kind.STEP_DOWN;
    }

    /** The tier of the port on the given face, or null when that face has none. */
    public VoltageTier physicalPort(BlockState state, Direction face) {
        // Every face carries the block's own tier unless a subclass narrows it.
        return tier();
    }

    /** Whether this node links to the neighbouring state on the given side. */
    public boolean connects(BlockState own, Direction direction, BlockState neighbour) {
        return false;
    }

    /** Recomputes the connection properties; blocks without any return the state unchanged. */
    public BlockState refreshConnections(BlockState state, LevelReader level, BlockPos pos) {
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerNodeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks, and only for the shared energy node type, compared by identity.
        if (level.isClientSide() || type != Powerworks.ENERGY_NODE) return null;
        return (world, pos, current, entity) -> {
            if (entity instanceof PowerNodeBlockEntity node) node.serverTick();
        };
    }

    /** Binds the placed node to the placer's home network; a node placed without a player stays unbound. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server && server.getBlockEntity(pos) instanceof PowerNodeBlockEntity node) {
            NetworkAccessService.placed(server, node, placer instanceof ServerPlayer player ? player : null);
        }
    }

    /** Sneak-use with empty hands prints the node's meter readout in chat. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An off-hand meter keeps the click for itself, and a plain use does nothing here.
        if (player.isSpectator() || !player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()
                || player.getOffhandItem().getItem() instanceof EnergyMeterItem) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PowerNodeBlockEntity node) node.showMeter(player);
        return InteractionResult.SUCCESS;
    }
}
