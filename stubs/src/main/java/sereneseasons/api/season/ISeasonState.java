// Stand-in for Serene Seasons' ISeasonState: the calendar of one level.
package sereneseasons.api.season;

public interface ISeasonState {
    long getDayDuration();
    long getSubSeasonDuration();
    long getCycleDuration();
    long getSeasonCycleTicks();
}
