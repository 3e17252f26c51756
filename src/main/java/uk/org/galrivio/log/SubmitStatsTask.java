package uk.org.galrivio.log;

import android.content.Context;

// TODO(#5)
public class SubmitStatsTask implements Runnable {
    public SubmitStatsTask(Context context) {
    }

    @Override
    public void run() {
    }
}
