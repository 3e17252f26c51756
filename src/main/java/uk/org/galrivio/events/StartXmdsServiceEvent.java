package uk.org.galrivio.events;

/**
 * Asks for a collection from the CMS.
 */
public class StartXmdsServiceEvent {
}
