// Stand-in for Serene Seasons' season time: a level's place in the season cycle, taken from its day time.
package sereneseasons.season;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.config.SeasonsConfig;

public record SeasonTime(long dayDuration, long subSeasonDays, long seasonCycleTicks) implements ISeasonState {
    /** Cycle position for a level day time, counted from the configured starting sub-season. */
    public static SeasonTime of(SeasonsConfig config, long dayTime) {
        long subSeason = (long) config.dayDuration * config.subSeasonDuration;
        long start = subSeason * Math.max(0, config.startingSubSeason - 1);
        return new SeasonTime(config.dayDuration, config.subSeasonDuration, Math.floorMod(dayTime + start, subSeason * 12L));
    }

    @Override
    public long getDayDuration() {
        return this.dayDuration;
    }

    @Override
    public long getSubSeasonDuration() {
        return this.dayDuration * this.subSeasonDays;
    }

    @Override
    public long getCycleDuration() {
        return this.getSubSeasonDuration() * 12L;
    }

    @Override
    public long getSeasonCycleTicks() {
        return this.seasonCycleTicks;
    }
}
