package uk.org.galrivio.network;

import android.content.Context;

// TODO(#5)
public class XmdsConnection {
    public static boolean isAvailable(Context context) {
        return false;
    }
}
