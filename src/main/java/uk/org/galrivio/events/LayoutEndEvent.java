package uk.org.galrivio.events;

/**
 * A region changed media; overlays are brought back on top.
 */
public class LayoutEndEvent {
}
