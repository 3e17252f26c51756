package uk.org.galrivio.events;

/**
 * Asks the interrupt manager to assess the interrupts now.
 */
public class InterruptManageEvent {
}
