package uk.org.galrivio.player;

import android.content.Context;

import uk.org.galrivio.events.MediaStatEvent;
import uk.org.galrivio.events.StatusChangeEvent;

// TODO(#5)
public class StatusDispatcher {
    public StatusDispatcher(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void dispatchMediaStat(MediaStatEvent event) {
    }

    public void dispatchStatus(StatusChangeEvent event) {
    }
}
