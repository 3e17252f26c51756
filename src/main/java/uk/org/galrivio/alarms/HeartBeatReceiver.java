package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * A repeating alarm every heart beat interval, each posting a HeartBeatEvent.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        XmdsConfig.load(context);
        EventBus.getDefault().post(new HeartBeatEvent(getInterval()));
    }

    /**
     * Sets (or sets again) the repeating alarm, the first one interval seconds from now.
     */
    public static void schedule(Context context) {
        long interval = getInterval() * 1000L;
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
    }

    /**
     * The heart beat interval in seconds.
     */
    public static int getInterval() {
        return XmdsConfig.getHeartBeatInterval();
    }
}
