package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.log.SubmitStatsTask;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * The library of files that the player plays from (the app's files folder "library"), and the
 * reports that go from it to the CMS.
 */
public class PlayerReporter {
    private static PlayerReporter instance;
    private final Context context;

    private PlayerReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PlayerReporter getInstance(Context context) {
        if (instance == null)
            instance = new PlayerReporter(context);
        return instance;
    }

    public static String getLibraryPath(Context context) {
        File library = new File(context.getFilesDir(), "library");
        library.mkdirs();
        return library.getPath();
    }

    public static File getFile(Context context, String name) {
        return new File(getLibraryPath(context), name);
    }

    public FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getFile(context, name));
    }

    /**
     * Copies an asset of the APK into the library; an asset the APK lacks is logged.
     */
    public void copyAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name);
             OutputStream out = new FileOutputStream(getFile(context, name))) {
            ByteStreams.copy(in, out);
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(context, LogMessage.AUDIT, "copyAsset", "Cannot copy asset " + name + ": " + e.getMessage()));
        }
    }

    /**
     * Drops a library file, so that the next collection fetches it again.
     */
    public void invalidateFile(String name) {
        getFile(context, name).delete();
    }

    public void reportFault(String file, String reason) {
        ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "fault", file + ": " + reason));
    }

    public void sendStats() {
        ErrorLogger.queue(new SubmitStatsTask(context));
    }
}
