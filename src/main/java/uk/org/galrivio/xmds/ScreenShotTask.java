package uk.org.galrivio.xmds;

import android.content.Context;

// TODO(#5)
public class ScreenShotTask implements Runnable {
    public ScreenShotTask(Context context, android.graphics.Bitmap bitmap) {
    }

    @Override
    public void run() {
    }
}
