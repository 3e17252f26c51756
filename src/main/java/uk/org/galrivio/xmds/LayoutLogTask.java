package uk.org.galrivio.xmds;

import android.content.Context;

// TODO(#5)
public class LayoutLogTask implements Runnable {
    public LayoutLogTask(Context context, int layoutId) {
    }

    @Override
    public void run() {
    }
}
