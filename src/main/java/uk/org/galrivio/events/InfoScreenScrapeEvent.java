package uk.org.galrivio.events;

/**
 * Asks for the status screen's text to be sent to the CMS.
 */
public class InfoScreenScrapeEvent {
}
