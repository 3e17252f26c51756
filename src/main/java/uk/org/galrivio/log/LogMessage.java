package uk.org.galrivio.log;

import android.content.Context;

import org.joda.time.DateTime;

import java.util.ArrayList;

import uk.org.galrivio.logging.AppLog;

/**
 * A log line for the CMS. Run on the ErrorLogger queue, it is written to the log and kept until
 * SubmitLogTask sends it.
 */
public class LogMessage implements Runnable {
    public static final String ERROR = "error";
    public static final String WARNING = "warning";
    public static final String INFO = "info";
    public static final String AUDIT = "audit";

    private static final ArrayList<String> pending = new ArrayList<>();

    private final String level;
    private final String method;
    private final String message;
    private final DateTime date = DateTime.now();

    public LogMessage(Context context, String method, String message) {
        this(context, ERROR, method, message);
    }

    public LogMessage(Context context, String level, String method, String message) {
        this.level = level;
        this.method = method;
        this.message = message;
    }

    @Override
    public void run() {
        AppLog.forTag(method).info("%s: %s", level, message);
        synchronized (pending) {
            pending.add(date.toString("yyyy-MM-dd HH:mm:ss") + "\t" + level + "\t" + method + "\t" + message);
        }
    }

    /**
     * Takes the lines kept so far, leaving none.
     */
    public static ArrayList<String> takePending() {
        synchronized (pending) {
            ArrayList<String> lines = new ArrayList<>(pending);
            pending.clear();
            return lines;
        }
    }
}
