package uk.org.galrivio.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(#5)
public class InstallService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
