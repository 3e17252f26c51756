package uk.org.galrivio.events;

/**
 * Binds or unbinds the XMR subscriber from the settings; heartbeatTimeout tells that XMR went quiet.
 */
public class XmrReconfigureEvent {
    private final boolean heartbeatTimeout;

    public XmrReconfigureEvent() {
        this(false);
    }

    public XmrReconfigureEvent(boolean heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public boolean isHeartbeatTimeout() {
        return heartbeatTimeout;
    }
}
