// Stand-in for Serene Seasons' ModConfig: the loaded configs, null until the mod initialises.
package sereneseasons.init;

import sereneseasons.config.SeasonsConfig;

public final class ModConfig {
    public static SeasonsConfig seasons;

    private ModConfig() {
    }
}
