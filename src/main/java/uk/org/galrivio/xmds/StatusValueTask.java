package uk.org.galrivio.xmds;

import android.content.Context;

// TODO(#5)
public class StatusValueTask implements Runnable {
    public StatusValueTask(Context context, String key, String value) {
    }

    @Override
    public void run() {
    }
}
