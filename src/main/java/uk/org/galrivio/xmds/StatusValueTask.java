package uk.org.galrivio.xmds;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.network.XmdsConnection;

/**
 * Posts one status value to the CMS path "status" as plain text: {@code key=value}, the value
 * being the rest of the body (it may hold several lines).
 */
public class StatusValueTask implements Runnable {
    private final Context context;
    private final String key;
    private final String value;

    public StatusValueTask(Context context, String key, String value) {
        this.context = context;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            XmdsConnection.post("status", "text/plain; charset=utf-8", (key + "=" + value).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "StatusValueTask", "Cannot send status " + key + ": " + e.getMessage()));
        }
    }
}
