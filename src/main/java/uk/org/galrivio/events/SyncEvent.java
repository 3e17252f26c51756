/*
 * Holds the sync key of a Layout together with a widget start in it: duration, Layout id, region
 * id, widget id and start time, set once and only read back. Here the widget id is an int and the
 * region id a String.
 */
package uk.org.galrivio.events;

/**
 * A widget started in a Layout that has a sync key.
 */
public class SyncEvent {
    private final String syncKey;
    private final int duration;
    private final int layoutId;
    private final String regionId;
    private final int widgetId;
    private final long startTime;

    /**
     * Because regionId sits between int parameters, swapping layoutId and widgetId would still
     * compile, so callers must keep this order.
     */
    public SyncEvent(String syncKey, int duration, int layoutId, String regionId, int widgetId, long startTime) {
        this.syncKey = syncKey;
        this.duration = duration;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.widgetId = widgetId;
        this.startTime = startTime;
    }

    public String getSyncKey() {
        return syncKey;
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
