package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.joda.time.LocalDateTime;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.NextScheduleCheckEvent;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The alarm that starts the next collection (XmdsService) after the collect interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, XmdsService.class));
    }

    /**
     * Sets the alarm collect interval seconds from now, and posts that time as the next schedule
     * check.
     */
    public static void schedule(Context context) {
        int interval = XmdsConfig.getCollectInterval();
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000L, pending);

        EventBus.getDefault().post(new NextScheduleCheckEvent(LocalDateTime.now().plusSeconds(interval)));
    }
}
