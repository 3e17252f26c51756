package uk.org.galrivio.log;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import uk.org.galrivio.network.XmdsConnection;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * Posts the log lines kept so far to the CMS path "log" as plain text, one line each:
 * {@code yyyy-MM-dd HH:mm:ss<TAB>level<TAB>method<TAB>message}.
 */
public class SubmitLogTask implements Runnable {
    private final Context context;

    public SubmitLogTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ArrayList<String> lines = LogMessage.takePending();
        if (lines.isEmpty())
            return;

        try {
            XmdsConnection.post("log", "text/plain; charset=utf-8", (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "SubmitLogTask", "Cannot send " + lines.size() + " log lines: " + e.getMessage()));
        }
    }
}
