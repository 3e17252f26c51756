package uk.org.galrivio.events;

/**
 * Asks for the queued logs and stats to be sent.
 */
public class SubmitQueueEvent {
}
