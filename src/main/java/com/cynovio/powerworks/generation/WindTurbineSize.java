package com.cynovio.powerworks.generation;

/** Tower, rotor and output data for each wind turbine tier. */
public enum WindTurbineSize {
    /**
     * Columns are tower height, rotor radius and rated output per tick. Each tier quadruples
     * output while the tower grows by eight blocks.
     */
    SMALL(8, 3, 32L),
    MEDIUM(16, 5, 128L),
    LARGE(24, 7, 512L);

    private final int towerHeightBlocks;
    private final int rotorRadiusBlocks;
    private final long ratedOutputPerTick;

    WindTurbineSize(int towerHeightBlocks, int rotorRadiusBlocks, long ratedOutputPerTick) {
        this.towerHeightBlocks = towerHeightBlocks;
        this.rotorRadiusBlocks = rotorRadiusBlocks;
        this.ratedOutputPerTick = ratedOutputPerTick;
    }

    public int towerHeightBlocks() { return towerHeightBlocks; }
    public int rotorRadiusBlocks() { return rotorRadiusBlocks; }
    /** Rotor radius plus one block of clearance. */
    public int rotorClearanceRadiusBlocks() { return rotorRadiusBlocks + 1; }
    public long ratedOutputPerTick() { return ratedOutputPerTick; }
}
