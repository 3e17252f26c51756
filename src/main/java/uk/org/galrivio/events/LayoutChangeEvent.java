package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;

/**
 * Asks for a Layout to be shown in place of the schedule.
 */
public class LayoutChangeEvent {
    public final int layoutId;
    public final ScheduleItem scheduleItem;

    public LayoutChangeEvent(int layoutId, ScheduleItem scheduleItem) {
        this.layoutId = layoutId;
        this.scheduleItem = scheduleItem;
    }
}
