/*
 * Service that starts the system package installer on a local APK file and stops itself at once,
 * without waiting for the install; a failure to start it is logged, not thrown.
 */
package uk.org.galrivio.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * Hands the APK at the extra "apkLocation" to the system installer, then stops.
 */
public class InstallService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra makes new File(null) throw below, which the catch turns into a logged
        // error.
        String apkLocation = intent.getStringExtra("apkLocation");
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(apkLocation)), "application/vnd.android.package-archive");
            // Needed because a Service is not an Activity context; starting an activity from it
            // requires a new task.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this, LogMessage.ERROR, "InstallService", "Cannot install " + apkLocation + ": " + e.getMessage()));
        }
        // Stops only if no later start request has arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
