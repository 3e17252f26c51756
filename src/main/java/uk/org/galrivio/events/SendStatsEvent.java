package uk.org.galrivio.events;

/**
 * Asks for the recorded stats to be sent.
 */
public class SendStatsEvent {
}
