/*
 * Holds the one OkHttpClient that SyncManager also uses, with 10-second connect and 30-second read
 * timeouts, and an in-memory licence flag.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * What the player knows of its CMS: the HTTP client and the licence state.
 */
public class XmdsState {
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * false on each process start; Licensing.getState maps it to 3, true to 0.
     */
    private static boolean licensed = false;

    public static void setLicensed(Context context, boolean isLicensed) {
        licensed = isLicensed;
    }

    public static boolean isLicensed() {
        return licensed;
    }

    public static String getLicenceType() {
        return licensed ? "full" : "";
    }

    public static boolean isPhpScreenshotSupported() {
        return false;
    }
}
