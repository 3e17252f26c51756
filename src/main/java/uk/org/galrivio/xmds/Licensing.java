package uk.org.galrivio.xmds;

import android.content.Context;

/**
 * The licence state: 3 while the player is not licensed.
 */
public class Licensing {
    public static int getState(Context context) {
        return XmdsState.isLicensed() ? 0 : 3;
    }
}
