package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(#7)
public class XmrSubscriberService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
