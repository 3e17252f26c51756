/*
 * Carries one LocalDateTime, a local time without a zone; XmdsServiceReceiver posts it as now plus
 * the collect interval.
 */
package uk.org.galrivio.events;

import org.joda.time.LocalDateTime;


/**
 * The time of the next schedule check.
 */
public class NextScheduleCheckEvent {
    private final LocalDateTime nextScheduleCheck;

    public NextScheduleCheckEvent(LocalDateTime nextScheduleCheck) {
        this.nextScheduleCheck = nextScheduleCheck;
    }

    public LocalDateTime getNextScheduleCheck() {
        return nextScheduleCheck;
    }
}
