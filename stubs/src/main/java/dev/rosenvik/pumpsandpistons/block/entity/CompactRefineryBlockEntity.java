// Stand-in for Pumps and Pistons' CompactRefineryBlockEntity: turns crude into gasoline and diesel, one heated step at a time.
package dev.rosenvik.pumpsandpistons.block.entity;

import dev.rosenvik.pumpsandpistons.api.MachineFluidAccess;
import dev.rosenvik.pumpsandpistons.block.PumpsMachineBlock;
import dev.rosenvik.pumpsandpistons.transfer.FluidEndpointHolder;
import dev.rosenvik.pumpsandpistons.transfer.IndustrialFluid;
import dev.rosenvik.pumpsandpistons.transfer.TransferHoseLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A batch takes 100 ml of crude and 10 heated steps and yields 50 ml gasoline (PETROL, given out on the
 * clockwise side of its facing) and 50 ml diesel (counter-clockwise side). Crude goes in on any face.
 */
public class CompactRefineryBlockEntity extends BlockEntity implements FluidEndpointHolder {
    public static final int CAPACITY_ML = 8_000;
    public static final int BATCH_CRUDE_ML = 100;
    public static final int BATCH_STEPS = 10;
    public static final int BATCH_OUTPUT_ML = 50;

    private int crudeMl;
    private int petrolMl;
    private int dieselMl;
    private int batchStep;
    /** Game time of the last heated step; one step per tick. */
    public long lastHeatTick = Long.MIN_VALUE;
    public boolean reserved;

    public CompactRefineryBlockEntity(BlockPos pos, BlockState state) {
        super(PumpsBlockEntities.COMPACT_REFINERY, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(PumpsMachineBlock.FACING);
    }

    public int crudeMl() {
        return this.crudeMl;
    }

    public int batchStep() {
        return this.batchStep;
    }

    public int insertCrude(int ml) {
        int accepted = Math.max(0, Math.min(ml, CAPACITY_ML - this.crudeMl));
        this.crudeMl += accepted;
        this.setChanged();
        return accepted;
    }

    /** A running batch can always continue; a new one needs crude and room for its output. */
    public boolean canProcess() {
        return this.batchStep > 0 || (this.crudeMl >= BATCH_CRUDE_ML
                && this.petrolMl + BATCH_OUTPUT_ML <= CAPACITY_ML && this.dieselMl + BATCH_OUTPUT_ML <= CAPACITY_ML);
    }

    public boolean startsBatch() {
        return this.batchStep == 0;
    }

    /** One heated step: a new batch draws its crude, the last step puts out the fuels. */
    public void heatStep() {
        if (!this.canProcess()) return;
        if (this.batchStep == 0) this.crudeMl -= BATCH_CRUDE_ML;
        if (++this.batchStep >= BATCH_STEPS) {
            this.batchStep = 0;
            this.petrolMl += BATCH_OUTPUT_ML;
            this.dieselMl += BATCH_OUTPUT_ML;
        }
        this.setChanged();
    }

    public IndustrialFluid transferredFluidAt(Direction face) {
        if (face == this.facing().getClockWise()) return IndustrialFluid.PETROL;
        if (face == this.facing().getCounterClockWise()) return IndustrialFluid.DIESEL;
        return null;
    }

    public int transferredAmountMl(Direction face) {
        IndustrialFluid fluid = this.transferredFluidAt(face);
        return fluid == IndustrialFluid.PETROL ? this.petrolMl : fluid == IndustrialFluid.DIESEL ? this.dieselMl : 0;
    }

    public int extractTransferredMl(Direction face, int ml) {
        IndustrialFluid fluid = this.transferredFluidAt(face);
        int taken = Math.max(0, Math.min(ml, this.transferredAmountMl(face)));
        if (fluid == IndustrialFluid.PETROL) this.petrolMl -= taken;
        else if (fluid == IndustrialFluid.DIESEL) this.dieselMl -= taken;
        this.setChanged();
        return taken;
    }

    public void restoreTransferredMl(Direction face, IndustrialFluid fluid, int ml) {
        if (fluid == IndustrialFluid.PETROL) this.petrolMl = Math.min(CAPACITY_ML, this.petrolMl + ml);
        else if (fluid == IndustrialFluid.DIESEL) this.dieselMl = Math.min(CAPACITY_ML, this.dieselMl + ml);
        else if (fluid == IndustrialFluid.CRUDE) this.insertCrude(ml);
        this.setChanged();
    }

    @Override
    public MachineFluidAccess.Endpoint fluidEndpoint(Direction face) {
        IndustrialFluid output = this.transferredFluidAt(face);
        TransferHoseLogic.Source source = output == null ? null : new TransferHoseLogic.Source() {
            @Override
            public IndustrialFluid fluid() {
                return output;
            }

            @Override
            public int availableMl() {
                return transferredAmountMl(face);
            }

            @Override
            public int extractMl(int ml) {
                return extractTransferredMl(face, ml);
            }

            @Override
            public void restoreMl(int ml) {
                restoreTransferredMl(face, output, ml);
            }
        };
        TransferHoseLogic.Target target = new TransferHoseLogic.Target() {
            @Override
            public boolean accepts(IndustrialFluid fluid) {
                return fluid == IndustrialFluid.CRUDE;
            }

            @Override
            public int capacityMl(IndustrialFluid fluid) {
                return accepts(fluid) ? CAPACITY_ML - crudeMl : 0;
            }

            @Override
            public int insertMl(IndustrialFluid fluid, int ml) {
                return accepts(fluid) ? insertCrude(ml) : 0;
            }
        };
        return new MachineFluidAccess.Endpoint(source, target, CAPACITY_ML);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.crudeMl = input.getIntOr("CrudeMl", 0);
        this.petrolMl = input.getIntOr("PetrolMl", 0);
        this.dieselMl = input.getIntOr("DieselMl", 0);
        this.batchStep = input.getIntOr("BatchStep", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("CrudeMl", this.crudeMl);
        output.putInt("PetrolMl", this.petrolMl);
        output.putInt("DieselMl", this.dieselMl);
        output.putInt("BatchStep", this.batchStep);
    }
}
