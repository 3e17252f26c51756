package uk.org.galrivio.events;

/**
 * A status value changed; it is sent to the CMS.
 */
public class StatusChangeEvent {
    private final String key;
    private final String value;

    public StatusChangeEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
