/*
 * Holds one stat record and stamps it with the wall-clock time in milliseconds when it is created.
 * The type is START or END, and enabled tells whether stats are to be recorded. The media fields
 * are filled in after construction by setMedia or setDetails, so any field left unfilled stays
 * null or 0.
 */
package uk.org.galrivio.events;

/**
 * The START or END of a Layout ("L" id) or widget ("W" id) play, for the stats.
 */
public class MediaStatEvent {
    public static final String START = "START";
    public static final String END = "END";

    private final String type;
    private final boolean enabled;
    /**
     * The time is set at construction, not when the event is posted or handled.
     */
    private final long time = System.currentTimeMillis();
    private String mediaId;
    private int duration;
    private int layoutId;
    private String regionId;
    private String widgetId;

    public MediaStatEvent(String type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * Leaves regionId and widgetId untouched, and setDetails in turn leaves duration unset, so
     * which fields are filled depends on which setter was called.
     */
    public void setMedia(String mediaId, int duration, int layoutId) {
        this.mediaId = mediaId;
        this.duration = duration;
        this.layoutId = layoutId;
    }

    public void setDetails(String mediaId, int layoutId, String regionId, String widgetId) {
        this.mediaId = mediaId;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.widgetId = widgetId;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTime() {
        return time;
    }

    public String getMediaId() {
        return mediaId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getWidgetId() {
        return widgetId;
    }
}
