/*
 * A thin wrapper over android.util.Log bound to one tag. forTag makes a new instance on each call,
 * and each level method formats its message, then writes it at the matching Log priority.
 */
package uk.org.galrivio.logging;

import android.util.Log;

/**
 * Writes the player's log lines for one tag; the message is a format with %s arguments.
 */
public class AppLog {
    private final String tag;

    private AppLog(String tag) {
        this.tag = tag;
    }

    public static AppLog forTag(String tag) {
        return new AppLog(tag);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as it stands, so a message such as "100% done" is not
        // read as a format. With arguments, String.format throws on a malformed format.
        return (args.length == 0) ? format : String.format(format, args);
    }

    public void verbose(String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
