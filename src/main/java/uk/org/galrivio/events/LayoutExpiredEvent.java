package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;

/**
 * Every region of a Layout has expired.
 */
public class LayoutExpiredEvent {
    private final int layoutId;
    private final ScheduleItem scheduleItem;

    public LayoutExpiredEvent(int layoutId, ScheduleItem scheduleItem) {
        this.layoutId = layoutId;
        this.scheduleItem = scheduleItem;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    /**
     * A Layout is only reported once its regions have all expired, so it is never still playing.
     */
    public boolean isStillPlaying() {
        return false;
    }

    public boolean isAction() {
        return scheduleItem.isAction();
    }

    public boolean isInterrupt() {
        return scheduleItem.reportsDuration();
    }

    public String getActionKey() {
        return scheduleItem.actionKey;
    }
}
