package uk.org.galrivio.events;

/**
 * Asks for the overlays to be matched with the schedule.
 */
public class OverlayManageEvent {
}
