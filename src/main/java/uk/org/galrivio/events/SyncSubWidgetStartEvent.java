/*
 * Carries the same widget start fields as SyncEvent but without a sync key: duration, Layout id,
 * region id, widget id and start time. They are set once and only read back through the getters.
 */
package uk.org.galrivio.events;

/**
 * A widget start from the leading display, for the region to follow.
 */
public class SyncSubWidgetStartEvent {
    private final int duration;
    private final int layoutId;
    private final String regionId;
    private final int widgetId;
    private final long startTime;

    /**
     * The parameter order matches SyncEvent's after its key, so a handler can copy the fields
     * across one by one in order.
     */
    public SyncSubWidgetStartEvent(int duration, int layoutId, String regionId, int widgetId, long startTime) {
        this.duration = duration;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.widgetId = widgetId;
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getRegionId() {
        return regionId;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public long getStartTime() {
        return startTime;
    }
}
