// Stand-in for Pumps and Pistons' block entity types.
package dev.rosenvik.pumpsandpistons.block.entity;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class PumpsBlockEntities {
    public static BlockEntityType<PumpjackBlockEntity> PUMPJACK;
    public static BlockEntityType<TransferPumpBlockEntity> TRANSFER_PUMP;
    public static BlockEntityType<CompactRefineryBlockEntity> COMPACT_REFINERY;
    public static BlockEntityType<FuelPumpBlockEntity> FUEL_PUMP;

    private PumpsBlockEntities() {
    }
}
