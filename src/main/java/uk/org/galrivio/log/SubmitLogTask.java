package uk.org.galrivio.log;

import android.content.Context;

// TODO(#5)
public class SubmitLogTask implements Runnable {
    public SubmitLogTask(Context context) {
    }

    @Override
    public void run() {
    }
}
