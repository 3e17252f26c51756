package uk.org.galrivio.xmds;

import android.content.Context;

import uk.org.galrivio.log.LogMessage;

/**
 * Keeps a log line that a Layout started, for SubmitLogTask to send.
 */
public class LayoutLogTask implements Runnable {
    private final Context context;
    private final int layoutId;

    public LayoutLogTask(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public void run() {
        new LogMessage(context, LogMessage.AUDIT, "LayoutLogTask", "Layout started: " + layoutId).run();
    }
}
