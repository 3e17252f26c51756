package uk.org.galrivio.device;

import android.content.Context;

import org.joda.time.Period;

// TODO(#5)
public class NetworkState {
    public static boolean isOnline(Context context) {
        return false;
    }

    public static Period getLastOnline() {
        return null;
    }
}
