package uk.org.galrivio.events;

/**
 * Plays a Layout in place of the schedule for a number of plays. "replace" drops earlier actions;
 * downloadRequired holds it until RunActionsNowEvent.
 */
public class LayoutChangeAction {
    public int layoutId;
    public String actionKey;
    public String changeMode;
    public boolean downloadRequired;
    public int playCount = 0;
    private final int plays;

    public LayoutChangeAction(int layoutId, String actionKey, String changeMode, boolean downloadRequired, int plays) {
        this.layoutId = layoutId;
        this.actionKey = actionKey;
        this.changeMode = changeMode;
        this.downloadRequired = downloadRequired;
        this.plays = plays;
    }

    public boolean isFulfilled() {
        return playCount >= plays;
    }
}
