package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

/**
 * The player's settings, read from the shared preferences "settings" that load binds.
 */
public class XmdsConfig {
    public static final String PREFERENCES = "settings";

    private static SharedPreferences preferences;

    public static void load(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private static boolean is(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * The CMS address, ending with "/", such as http://127.0.0.1:9090/; empty when not set.
     */
    public static String getCmsAddress() {
        return get("cmsAddress", "");
    }

    /**
     * Seconds between two collections from the CMS.
     */
    public static int getCollectInterval() {
        return getInt("collectInterval", 300);
    }

    /**
     * Seconds between two heart beats.
     */
    public static int getHeartBeatInterval() {
        return getInt("heartBeatInterval", 60);
    }

    /**
     * Overrides the measured display as "top,left,width,height".
     */
    public static String getDisplayDimensions() {
        return get("displayDimensions", "");
    }

    public static String getFallbackBackground() {
        return get("fallbackBackground", "");
    }

    public static boolean isRegionLimitEnabled() {
        return is("regionLimit", false);
    }

    public static int getMaxRegions() {
        return getInt("maxRegions", 10);
    }

    public static boolean isLayoutReportingEnabled() {
        return is("layoutReporting", false);
    }

    public static boolean isStatsEnabled() {
        return is("statsEnabled", true);
    }

    public static boolean isStopDelayEnabled() {
        return is("stopDelay", false);
    }

    public static boolean shouldReportFaults() {
        return is("reportFaults", false);
    }

    public static boolean useMultipleDecoders() {
        return is("multipleDecoders", false);
    }

    public static boolean useVideoView() {
        return is("videoView", true);
    }

    /**
     * Minutes between two screen shots; 0 takes none.
     */
    public static int getScreenShotInterval() {
        return getInt("screenShotInterval", 0);
    }

    /**
     * Empty draws the screen, "screencap" runs that command, anything else is broadcast.
     */
    public static String getScreenShotMethod() {
        return get("screenShotMethod", "");
    }

    public static String getWebServerHost() {
        return get("webServerHost", "127.0.0.1");
    }

    public static int getWebServerPort() {
        return getInt("webServerPort", 9696);
    }

    public static String getWebServerUrl() {
        return "http://" + getWebServerHost() + ":" + getWebServerPort() + "/";
    }

    /**
     * XMR runs when its address is set, as host:port.
     */
    public static boolean isXmrEnabled() {
        return !getXmrAddress().isEmpty();
    }

    public static String getXmrAddress() {
        return get("xmrAddress", "");
    }

    public static String getXmrChannel() {
        return get("xmrChannel", "");
    }

    public static boolean isSyncEnabled() {
        return is("syncEnabled", false);
    }

    public static boolean isSyncLeader() {
        return is("syncLeader", false);
    }

    /**
     * The web server addresses of the sync group's members, comma separated.
     */
    public static String getSyncMembers() {
        return get("syncMembers", "");
    }

    /**
     * The command line set for a command code, as the setting "command_CODE".
     */
    public static String getCommand(String code) {
        String command = get("command_" + code, "");
        if (command.isEmpty())
            throw new NoSuchElementException(code);
        return command;
    }
}
