package uk.org.galrivio.xmds;

import android.content.Context;

// TODO(#5)
public class LicenceCheck {
    public static boolean checkRemote(Context context) {
        return false;
    }

    public static boolean checkLocal(Context context) {
        return false;
    }
}
