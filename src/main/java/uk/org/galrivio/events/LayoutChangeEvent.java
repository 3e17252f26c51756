package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;


/**
 * Asks for a Layout to be shown in place of the schedule.
 */
public class LayoutChangeEvent {
    private final int layoutId;
    private final ScheduleItem scheduleItem;

    public LayoutChangeEvent(int layoutId, ScheduleItem scheduleItem) {
        this.layoutId = layoutId;
        this.scheduleItem = scheduleItem;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }
}
