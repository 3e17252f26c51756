/*
 * Keeps a repeating screen-shot alarm that posts a ScreenShotRequestEvent each time it fires.
 * schedule and cancel share one PendingIntent from pending, so a later schedule call replaces the
 * earlier repeat and cancel stops it.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.ScreenShotRequestEvent;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * A repeating alarm every screen shot interval (minutes), each posting a ScreenShotRequestEvent.
 */
public class ScreenShotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScreenShotRequestEvent());
    }

    public static void schedule(Context context) {
        // The setting is in minutes, and the long constant makes the product a long: an interval
        // of 5 gives 300000 milliseconds.
        long interval = XmdsConfig.getScreenShotInterval() * 60000L;
        // The first shot comes one full interval after scheduling rather than at once, and each
        // later one follows the same interval.
        alarms(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending(context));
    }

    public static void cancel(Context context) {
        alarms(context).cancel(pending(context));
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pending(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ScreenShotReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
