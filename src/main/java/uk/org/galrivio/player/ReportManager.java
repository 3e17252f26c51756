package uk.org.galrivio.player;

import android.content.Context;

// TODO(#5)
public class ReportManager {
    public ReportManager(Context context) {
    }

    public void report() {
    }

    public void stop() {
    }
}
