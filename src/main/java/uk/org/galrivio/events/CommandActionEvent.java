package uk.org.galrivio.events;

/**
 * Runs the configured command of a code.
 */
public class CommandActionEvent {
    public final String commandCode;

    public CommandActionEvent(String commandCode) {
        this.commandCode = commandCode;
    }
}
