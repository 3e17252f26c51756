package uk.org.galrivio.events;

/**
 * Hands a downloaded APK to the installer.
 */
public class InstallEvent {
    private final String apkLocation;

    public InstallEvent(String apkLocation) {
        this.apkLocation = apkLocation;
    }

    public String getApkLocation() {
        return apkLocation;
    }
}
