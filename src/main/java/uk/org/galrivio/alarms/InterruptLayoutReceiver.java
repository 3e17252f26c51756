package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// TODO(#6)
public class InterruptLayoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void scheduleWakeup(Context context, long delay) {
    }

    public static void cancelWakeup(Context context) {
    }
}
