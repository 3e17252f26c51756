package uk.org.galrivio.log;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import uk.org.galrivio.network.XmdsConnection;
import uk.org.galrivio.player.StatusDispatcher;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * Posts the stat records that StatusDispatcher kept to the CMS path "stats" as plain text, one
 * record a line: {@code type<TAB>layoutId<TAB>widgetId<TAB>fromDt<TAB>toDt}, where type is
 * "layout" (widgetId empty) or "widget" and the times are yyyy-MM-dd HH:mm:ss.
 */
public class SubmitStatsTask implements Runnable {
    private final Context context;

    public SubmitStatsTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ArrayList<String> records = StatusDispatcher.takeRecords();
        if (records.isEmpty())
            return;

        try {
            XmdsConnection.post("stats", "text/plain; charset=utf-8", (String.join("\n", records) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "SubmitStatsTask", "Cannot send " + records.size() + " stat records: " + e.getMessage()));
        }
    }
}
