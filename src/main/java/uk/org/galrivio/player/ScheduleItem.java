package uk.org.galrivio.player;

import java.util.Objects;

/**
 * One Layout of the schedule: a normal, interrupt (share of voice), overlay or action item.
 */
public class ScheduleItem {
    public int layoutId;
    public String layoutFile;
    public int eventId;
    public int campaignId;
    public int priority;
    /**
     * Seconds; for an interrupt item, its share of voice in seconds an hour.
     */
    public int duration;
    public boolean isInterrupt = false;
    public boolean isOverlay = false;
    public String syncKey = "";
    public String syncFile = "";
    public boolean notifyMediaChange = false;
    public String actionType = "";
    public String actionKey = "";

    /**
     * Seconds played this hour, set by the interrupt manager before it orders the items.
     */
    public int playedSeconds = 0;

    private boolean valid = true;
    private boolean canRun = true;

    public ScheduleItem(int layoutId, String layoutFile) {
        this.layoutId = layoutId;
        this.layoutFile = layoutFile;
    }

    /**
     * The splash screen, played when nothing else can be.
     */
    public static ScheduleItem createDefault() {
        return new ScheduleItem(0, "0.xlf");
    }

    public boolean isAction() {
        return !actionType.isEmpty();
    }

    /**
     * Interrupt items report their played seconds.
     */
    public boolean reportsDuration() {
        return isInterrupt;
    }

    /**
     * An interrupt Layout goes on with its next media after a pause.
     */
    public boolean advanceOnPause() {
        return isInterrupt;
    }

    /**
     * Nothing blacklists an item here: one that wasn't ready is only marked invalid, counted and
     * tried again on a later pass.
     */
    public boolean isBlacklisted() {
        return false;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setCanRun(boolean canRun) {
        this.canRun = canRun;
    }

    /**
     * Seconds still owed this hour for each second left in it; the larger plays first.
     */
    public double priorityAt(int secondsLeftInHour) {
        return (duration - playedSeconds) / (double) secondsLeftInHour;
    }

    public String getDescription() {
        return "layoutId: " + layoutId + ", file: " + layoutFile + ", eventId: " + eventId
                + (isAction() ? ", action: " + actionKey : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ScheduleItem))
            return false;
        ScheduleItem other = (ScheduleItem) o;
        return layoutId == other.layoutId && eventId == other.eventId && campaignId == other.campaignId
                && priority == other.priority && duration == other.duration && isInterrupt == other.isInterrupt
                && isOverlay == other.isOverlay && notifyMediaChange == other.notifyMediaChange
                && Objects.equals(layoutFile, other.layoutFile) && Objects.equals(syncKey, other.syncKey)
                && Objects.equals(syncFile, other.syncFile) && Objects.equals(actionType, other.actionType)
                && Objects.equals(actionKey, other.actionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(layoutId, layoutFile, eventId, campaignId, duration, actionKey);
    }
}
