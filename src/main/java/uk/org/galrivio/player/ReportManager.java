package uk.org.galrivio.player;

import android.content.Context;

import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.StatusValueTask;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Sends the player's status values to the CMS: the screen size and whether it is licensed.
 */
public class ReportManager {
    private final Context context;

    public ReportManager(Context context) {
        this.context = context;
    }

    public void report() {
        ErrorLogger.queue(new StatusValueTask(context, "screenSize", DisplayInfo.screenWidth + "x" + DisplayInfo.screenHeight));
        ErrorLogger.queue(new StatusValueTask(context, "licensed", String.valueOf(XmdsState.isLicensed())));
    }

    /**
     * Nothing runs between reports, so there is nothing to stop.
     */
    public void stop() {
    }
}
