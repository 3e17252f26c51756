package uk.org.galrivio.events;

/**
 * The screen shot interval setting has changed.
 */
public class ScreenShotIntervalChangeEvent {
}
