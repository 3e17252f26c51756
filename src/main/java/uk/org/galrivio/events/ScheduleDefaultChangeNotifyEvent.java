/*
 * Carries the one ScheduleItem that is now the default Layout, as a public final field.
 */
package uk.org.galrivio.events;

import uk.org.galrivio.player.ScheduleItem;


/**
 * The schedule's default Layout changed.
 */
public class ScheduleDefaultChangeNotifyEvent {
    public final ScheduleItem defaultLayout;

    public ScheduleDefaultChangeNotifyEvent(ScheduleItem defaultLayout) {
        this.defaultLayout = defaultLayout;
    }
}
