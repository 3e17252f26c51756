/*
 * Bundles a schedule hash with three lists of ScheduleItem. The fields are final, but the lists
 * are the caller's own ArrayLists stored without copying, so a later change to them shows through
 * this event.
 */
package uk.org.galrivio.events;

import java.util.ArrayList;

import uk.org.galrivio.player.ScheduleItem;


/**
 * A new schedule: its hash, the normal, interrupt and overlay items.
 */
public class ScheduleChangeNotifyEvent {
    public final String scheduleHash;
    public final ArrayList<ScheduleItem> normalSchedule;
    public final ArrayList<ScheduleItem> interruptSchedule;
    public final ArrayList<ScheduleItem> overlaySchedule;

    public ScheduleChangeNotifyEvent(String scheduleHash, ArrayList<ScheduleItem> normalSchedule, ArrayList<ScheduleItem> interruptSchedule, ArrayList<ScheduleItem> overlaySchedule) {
        this.scheduleHash = scheduleHash;
        this.normalSchedule = normalSchedule;
        this.interruptSchedule = interruptSchedule;
        this.overlaySchedule = overlaySchedule;
    }
}
