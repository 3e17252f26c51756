package uk.org.galrivio.xmds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(#5)
public class XmdsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
