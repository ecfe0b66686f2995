// Stand-in for Pumps and Pistons' TransferPumpBlockEntity: moves fluid from its left neighbour to its right one per driven stroke.
package dev.rosenvik.pumpsandpistons.block.entity;

import dev.rosenvik.pumpsandpistons.api.MachineFluidAccess;
import dev.rosenvik.pumpsandpistons.api.TransferPumpMechanicalAccess;
import dev.rosenvik.pumpsandpistons.block.PumpsMachineBlock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Seen along its facing, the source is on the left (counter-clockwise) side and the target on the right. */
public class TransferPumpBlockEntity extends BlockEntity {
    private TransferPumpConfiguration configuration;
    private boolean enabled = true;
    private UUID manualOperator;
    private long configurationRevision;
    /** Game time of the last driven stroke; one stroke per tick. */
    public long lastStrokeTick = Long.MIN_VALUE;
    public boolean reserved;

    public TransferPumpBlockEntity(BlockPos pos, BlockState state) {
        super(PumpsBlockEntities.TRANSFER_PUMP, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(PumpsMachineBlock.FACING);
    }

    /** Sets how the pump is driven; motorConsent names the player who allowed motor drive. */
    public void configure(TransferPumpConfiguration.DriveMode mode, UUID motorConsent) {
        this.configuration = new TransferPumpConfiguration(mode, motorConsent);
        this.configurationRevision++;
        this.setChanged();
    }

    public void setManualOperator(UUID operator) {
        this.manualOperator = operator;
        this.configurationRevision++;
    }

    public boolean isConfigured() {
        return this.configuration != null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public TransferPumpConfiguration.DriveMode driveMode() {
        return this.configuration == null ? null : this.configuration.driveMode();
    }

    public UUID manualOperator() {
        return this.manualOperator;
    }

    public UUID motorConsent() {
        return this.configuration == null ? null : this.configuration.motorConsent();
    }

    public long configurationRevision() {
        return this.configurationRevision;
    }

    public Direction endpointSide(boolean source) {
        return source ? this.facing().getCounterClockWise() : this.facing().getClockWise();
    }

    /** The machine the pump draws from (source) or feeds (target), or null. */
    public BlockEntity resolveMechanicalEndpoint(boolean source) {
        if (this.level == null) return null;
        BlockEntity machine = this.level.getBlockEntity(this.getBlockPos().relative(this.endpointSide(source)));
        return machine == null || machine.isRemoved() ? null : machine;
    }

    /** One hand-driven stroke of up to a full stroke from the source machine into the target; returns the ml moved. */
    public int manualStroke(UUID operator) {
        BlockEntity source = this.resolveMechanicalEndpoint(true);
        BlockEntity target = this.resolveMechanicalEndpoint(false);
        if (source == null || target == null || this.reserved) return 0;
        this.setManualOperator(operator);
        try {
            return MachineFluidAccess.transferBetween(source, this.endpointSide(true).getOpposite(), target,
                    this.endpointSide(false).getOpposite(), TransferPumpMechanicalAccess.STROKE_ML).movedMl();
        } finally {
            this.setManualOperator(null);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        String mode = input.getStringOr("DriveMode", "");
        String consent = input.getStringOr("MotorConsent", "");
        this.configuration = mode.isEmpty() ? null : new TransferPumpConfiguration(
                TransferPumpConfiguration.DriveMode.valueOf(mode), consent.isEmpty() ? null : UUID.fromString(consent));
        this.enabled = input.getBooleanOr("Enabled", true);
        this.configurationRevision = input.getLongOr("Revision", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("DriveMode", this.configuration == null ? "" : this.configuration.driveMode().name());
        output.putString("MotorConsent", this.configuration == null || this.configuration.motorConsent() == null
                ? "" : this.configuration.motorConsent().toString());
        output.putBoolean("Enabled", this.enabled);
        output.putLong("Revision", this.configurationRevision);
    }
}
