// Stand-in for Pumps and Pistons' TransferHoseLogic: the source and target sides of a fluid transfer.
package dev.rosenvik.pumpsandpistons.transfer;

public final class TransferHoseLogic {
    public interface Source {
        IndustrialFluid fluid();
        int availableMl();
        int extractMl(int ml);
        void restoreMl(int ml);
    }

    public interface Target {
        boolean accepts(IndustrialFluid fluid);
        int capacityMl(IndustrialFluid fluid);
        int insertMl(IndustrialFluid fluid, int ml);
    }

    private TransferHoseLogic() {
    }
}
