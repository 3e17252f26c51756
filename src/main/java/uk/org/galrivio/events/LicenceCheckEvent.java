package uk.org.galrivio.events;

/**
 * Asks for the licence to be checked.
 */
public class LicenceCheckEvent {
}
