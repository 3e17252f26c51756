package uk.org.galrivio.player;

import android.content.Context;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.HashMap;

import uk.org.galrivio.events.MediaStatEvent;
import uk.org.galrivio.events.StatusChangeEvent;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.StatusValueTask;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Pairs each media stat START with the END of the same media id into a record kept for
 * SubmitStatsTask (format there), and sends status changes to the CMS.
 */
public class StatusDispatcher {
    private static final ArrayList<String> records = new ArrayList<>();

    private final Context context;
    private final HashMap<String, MediaStatEvent> started = new HashMap<>();

    public StatusDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Pairing starts afresh.
     */
    public synchronized void start() {
        started.clear();
    }

    /**
     * Drops the STARTs that found no END.
     */
    public synchronized void stop() {
        started.clear();
    }

    public synchronized void dispatchMediaStat(MediaStatEvent event) {
        if (!event.isEnabled() || !XmdsConfig.isStatsEnabled())
            return;

        if (event.getType().equals(MediaStatEvent.START)) {
            started.put(event.getMediaId(), event);
            return;
        }

        MediaStatEvent start = started.remove(event.getMediaId());
        if (start == null)
            return;

        boolean isLayout = event.getMediaId().startsWith("L");
        String record = (isLayout ? "layout" : "widget") + "\t" + event.getLayoutId() + "\t"
                + (isLayout ? "" : event.getWidgetId()) + "\t"
                + new DateTime(start.getTime()).toString("yyyy-MM-dd HH:mm:ss") + "\t"
                + new DateTime(event.getTime()).toString("yyyy-MM-dd HH:mm:ss");
        synchronized (records) {
            records.add(record);
        }
    }

    public void dispatchStatus(StatusChangeEvent event) {
        ErrorLogger.queue(new StatusValueTask(context, event.getKey(), event.getValue()));
    }

    /**
     * Takes the records kept so far, leaving none.
     */
    public static ArrayList<String> takeRecords() {
        synchronized (records) {
            ArrayList<String> taken = new ArrayList<>(records);
            records.clear();
            return taken;
        }
    }
}
