/*
 * Compresses a bitmap to JPEG at quality 80 in memory and posts the bytes to the CMS; a failure in
 * compressing or posting is logged by queuing a LogMessage rather than thrown.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.network.XmdsConnection;

/**
 * Compresses a screen shot to JPEG and posts it to the CMS path "screenshot" (image/jpeg).
 */
public class ScreenShotTask implements Runnable {
    private final Context context;
    private final Bitmap bitmap;

    public ScreenShotTask(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            // The whole image is held in memory and sent in one request.
            XmdsConnection.post("screenshot", "image/jpeg", jpeg.toByteArray());
        } catch (Exception e) {
            // The log message runs as its own task on the ErrorLogger thread.
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "ScreenShotTask", "Cannot send the screen shot: " + e.getMessage()));
        }
    }
}
