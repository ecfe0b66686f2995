// Stand-in for Serene Seasons' mod initializer: loads the season config and the season data provider.
package sereneseasons.core;

import net.fabricmc.api.ModInitializer;

import sereneseasons.api.season.SeasonHelper;
import sereneseasons.config.SeasonsConfig;
import sereneseasons.init.ModConfig;
import sereneseasons.season.SeasonTime;

public final class SereneSeasons implements ModInitializer {
    @Override
    public void onInitialize() {
        if (ModConfig.seasons == null) ModConfig.seasons = new SeasonsConfig();
        SeasonHelper.dataProvider = level -> SeasonTime.of(ModConfig.seasons, level.getDayTime());
    }
}
