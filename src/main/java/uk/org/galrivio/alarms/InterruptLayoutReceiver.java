/*
 * Keeps a single one-shot wakeup alarm that posts an InterruptManageEvent on the default EventBus
 * when it fires. scheduleWakeup and cancelWakeup both build their PendingIntent through pending,
 * so the alarm manager sees them as one alarm: scheduling again replaces the earlier time, and
 * cancelling removes whichever time is set.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.InterruptManageEvent;

/**
 * A one-off alarm that asks the interrupt manager to assess the interrupts again.
 */
public class InterruptLayoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new InterruptManageEvent());
    }

    /**
     * Sets (or moves) the alarm to delay milliseconds from now.
     */
    public static void scheduleWakeup(Context context, long delay) {
        // The delay counts from elapsedRealtime, so a delay of 30000 fires thirty seconds later
        // even if the wall clock is changed, and it wakes the device.
        alarms(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pending(context));
    }

    public static void cancelWakeup(Context context) {
        alarms(context).cancel(pending(context));
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The same request code 0 and the same target class give an equal PendingIntent on every call,
     * which lets set and cancel find the same alarm.
     */
    private static PendingIntent pending(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, InterruptLayoutReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
