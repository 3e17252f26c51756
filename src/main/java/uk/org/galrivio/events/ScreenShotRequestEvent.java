package uk.org.galrivio.events;

/**
 * Asks for a screen shot to be taken and sent.
 */
public class ScreenShotRequestEvent {
}
