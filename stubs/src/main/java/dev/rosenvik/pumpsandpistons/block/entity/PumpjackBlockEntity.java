// Stand-in for Pumps and Pistons' PumpjackBlockEntity: a crude tank filled by paid mechanical work.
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

public class PumpjackBlockEntity extends BlockEntity implements FluidEndpointHolder {
    public static final int CAPACITY_ML = 8_000;
    /** Crude lifted by one paid stroke. */
    public static final int STROKE_ML = 100;

    private int crudeMl;
    /** Game time of the last paid stroke; one stroke per tick. */
    public long lastWorkTick = Long.MIN_VALUE;
    /** True while a reservation of the mechanical API holds this pumpjack. */
    public boolean reserved;

    public PumpjackBlockEntity(BlockPos pos, BlockState state) {
        super(PumpsBlockEntities.PUMPJACK, pos, state);
    }

    public Direction facing() {
        return this.getBlockState().getValue(PumpsMachineBlock.FACING);
    }

    public int crudeAmountMl() {
        return this.crudeMl;
    }

    public int roomMl() {
        return CAPACITY_ML - this.crudeMl;
    }

    /** Adds crude lifted by a paid stroke. */
    public void produce(int ml) {
        this.crudeMl = Math.min(CAPACITY_ML, this.crudeMl + Math.max(0, ml));
        this.setChanged();
    }

    public int extractTransferredCrudeMl(int ml) {
        int taken = Math.max(0, Math.min(ml, this.crudeMl));
        this.crudeMl -= taken;
        this.setChanged();
        return taken;
    }

    public void restoreTransferredCrudeMl(int ml) {
        this.produce(ml);
    }

    @Override
    public MachineFluidAccess.Endpoint fluidEndpoint(Direction face) {
        return new MachineFluidAccess.Endpoint(new TransferHoseLogic.Source() {
            @Override
            public IndustrialFluid fluid() {
                return IndustrialFluid.CRUDE;
            }

            @Override
            public int availableMl() {
                return crudeMl;
            }

            @Override
            public int extractMl(int ml) {
                return extractTransferredCrudeMl(ml);
            }

            @Override
            public void restoreMl(int ml) {
                restoreTransferredCrudeMl(ml);
            }
        }, null, CAPACITY_ML);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.crudeMl = input.getIntOr("CrudeMl", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("CrudeMl", this.crudeMl);
    }
}
