package uk.org.galrivio.player;

import android.app.Activity;
import android.os.Bundle;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * The start: shows the main layout and runs the display manager while the activity lives.
 */
public class Player extends Activity {
    /**
     * Counts the plays of layout change actions.
     */
    public DisplayManager actionHandler;
    public StatusDialog statusDialog;
    private DisplayManager displayManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        XmdsConfig.load(this);

        displayManager = new DisplayManager(this);
        actionHandler = displayManager;
        statusDialog = new StatusDialog(this);

        HeartBeatReceiver.schedule(this);
        displayManager.start();
    }

    @Override
    protected void onDestroy() {
        displayManager.stop();
        super.onDestroy();
    }
}
