// Stand-in for Pumps and Pistons' FuelPumpBlockEntity: a store of one refined fuel that cans and cars are filled from.
package dev.rosenvik.pumpsandpistons.block.entity;

import dev.rosenvik.pumpsandpistons.FuelPumpVehicleIntegration;
import dev.rosenvik.pumpsandpistons.FuelType;
import dev.rosenvik.pumpsandpistons.PumpCanTransferManager;
import dev.rosenvik.pumpsandpistons.api.MachineFluidAccess;
import dev.rosenvik.pumpsandpistons.transfer.FluidEndpointHolder;
import dev.rosenvik.pumpsandpistons.transfer.IndustrialFluid;
import dev.rosenvik.pumpsandpistons.transfer.TransferHoseManager;
import dev.rosenvik.pumpsandpistons.transfer.TransferHoseLogic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class FuelPumpBlockEntity extends BlockEntity implements FluidEndpointHolder {
    public static final int CAPACITY_ML = 16_000;

    private FuelType fuelType;
    private int amountMl;

    public FuelPumpBlockEntity(BlockPos pos, BlockState state) {
        super(PumpsBlockEntities.FUEL_PUMP, pos, state);
    }

    public FuelType fuelType() {
        return this.fuelType;
    }

    public int amountMl() {
        return this.amountMl;
    }

    public boolean canDispenseStoredFuel() {
        return this.fuelType != null && this.amountMl > 0;
    }

    /** Fills the pump; a different fuel is refused while any is stored. Returns what went in. */
    public int fill(FuelType fuel, int ml) {
        if (fuel == null || ml <= 0 || (this.fuelType != null && this.fuelType != fuel && this.amountMl > 0)) return 0;
        int accepted = Math.min(ml, CAPACITY_ML - this.amountMl);
        this.fuelType = fuel;
        this.amountMl += accepted;
        this.setChanged();
        return accepted;
    }

    /** Busy while it fills a can, refuels a car or serves a hose. */
    public boolean busy() {
        return PumpCanTransferManager.isPumpBusy(this) || FuelPumpVehicleIntegration.isPumpBusy(this)
                || TransferHoseManager.isPumpBusy(this);
    }

    public int extractForRefuel(int ml) {
        int taken = Math.max(0, Math.min(ml, this.amountMl));
        this.amountMl -= taken;
        this.setChanged();
        return taken;
    }

    public void restoreTransferredFuel(FuelType fuel, int ml) {
        this.fill(fuel, ml);
    }

    private static FuelType fuel(IndustrialFluid fluid) {
        return fluid == IndustrialFluid.PETROL ? FuelType.GASOLINE : fluid == IndustrialFluid.DIESEL ? FuelType.DIESEL : null;
    }

    @Override
    public MachineFluidAccess.Endpoint fluidEndpoint(Direction face) {
        TransferHoseLogic.Source source = new TransferHoseLogic.Source() {
            @Override
            public IndustrialFluid fluid() {
                return fuelType == FuelType.GASOLINE ? IndustrialFluid.PETROL : IndustrialFluid.DIESEL;
            }

            @Override
            public int availableMl() {
                return canDispenseStoredFuel() ? amountMl : 0;
            }

            @Override
            public int extractMl(int ml) {
                return extractForRefuel(ml);
            }

            @Override
            public void restoreMl(int ml) {
                restoreTransferredFuel(fuelType, ml);
            }
        };
        TransferHoseLogic.Target target = new TransferHoseLogic.Target() {
            @Override
            public boolean accepts(IndustrialFluid fluid) {
                FuelType fuel = fuel(fluid);
                return fuel != null && (amountMl == 0 || fuel == fuelType);
            }

            @Override
            public int capacityMl(IndustrialFluid fluid) {
                return accepts(fluid) ? CAPACITY_ML - amountMl : 0;
            }

            @Override
            public int insertMl(IndustrialFluid fluid, int ml) {
                return accepts(fluid) ? fill(fuel(fluid), ml) : 0;
            }
        };
        return new MachineFluidAccess.Endpoint(this.canDispenseStoredFuel() && !this.busy() ? source : null, target,
                CAPACITY_ML);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        String fuel = input.getStringOr("Fuel", "");
        this.fuelType = fuel.isEmpty() ? null : FuelType.valueOf(fuel);
        this.amountMl = input.getIntOr("AmountMl", 0);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("Fuel", this.fuelType == null ? "" : this.fuelType.name());
        output.putInt("AmountMl", this.amountMl);
    }
}
