package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.joda.time.DateTime;
import org.joda.time.Period;

/**
 * Whether the device is on a network, and how long ago it last was.
 */
public class NetworkState {
    private static volatile DateTime lastOnline;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean online = info != null && info.isConnected();
        if (online)
            lastOnline = DateTime.now();
        return online;
    }

    /**
     * The time since isOnline last found the network, or null if it never did.
     */
    public static Period getLastOnline() {
        DateTime last = lastOnline;
        return (last == null) ? null : new Period(last, DateTime.now());
    }
}
