package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Response;
import uk.org.galrivio.network.XmdsConnection;

/**
 * Asks the CMS path "licence" whether this player is licensed: only a 200 answer is a success,
 * and a success is remembered so that a later local check can trust it.
 */
public class LicenceCheck {
    private static final String PREFERENCES = "licence";
    private static final String LAST_SUCCESS = "lastRemoteSuccess";

    /**
     * True when the CMS answers 200; any other answer forgets an earlier success. A CMS that
     * cannot be reached throws.
     */
    public static boolean checkRemote(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try (Response response = XmdsConnection.get("licence")) {
            if (response.code() == 200) {
                preferences.edit().putLong(LAST_SUCCESS, System.currentTimeMillis()).apply();
                return true;
            }
        }
        preferences.edit().remove(LAST_SUCCESS).apply();
        return false;
    }

    /**
     * True only when an earlier remote check succeeded.
     */
    public static boolean checkLocal(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).contains(LAST_SUCCESS);
    }
}
