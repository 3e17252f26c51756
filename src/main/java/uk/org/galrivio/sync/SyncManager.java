package uk.org.galrivio.sync;

import android.content.Context;

import java.util.ArrayList;

// TODO(#8)
public class SyncManager {
    public SyncManager(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void setRequiredFiles(ArrayList<String> files) {
    }

    public boolean isSyncPending() {
        return false;
    }

    public void checkSync() {
    }

    public String getSyncStatus() {
        return "";
    }

    /**
     * A message that the web server received at "sync".
     */
    public static void receive(String message) {
    }
}
