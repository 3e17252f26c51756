/*
 * Android service whose each start runs one CMS collection on a new thread and then stops that
 * start. collect reads the required list, fetches the files that are missing or whose MD5 differs,
 * then the schedule, and posts the follow-up events; ok turns a failed HTTP answer into an
 * IOException that ends the collection early. XmdsScheduleEvent is posted whether or not the
 * collection succeeded.
 */
package uk.org.galrivio.xmds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.greenrobot.event.EventBus;
import okhttp3.Response;
import uk.org.galrivio.events.RunActionsNowEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;
import uk.org.galrivio.events.SubmitQueueEvent;
import uk.org.galrivio.events.XmdsScheduleEvent;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.network.XmdsConnection;
import uk.org.galrivio.player.PlayerReporter;

/**
 * A collection from the CMS, on a background thread: each file the path "required" lists (lines of
 * {@code name<TAB>md5}) that is missing from the library or differs is fetched from "file/NAME",
 * then "schedule" becomes the library's schedule.xml. The schedule is then assessed, waiting
 * actions run and the queues sent. The next collection is scheduled even when this one fails.
 */
public class XmdsService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Binds the settings that XmdsConfig's getters read; they need this before any use.
        XmdsConfig.load(this);
        // Android forbids network calls on the main thread, where onStartCommand runs.
        new Thread(() -> {
            collect();
            // Runs even after a failed collection, because collect catches every exception.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void collect() {
        try {
            String required;
            try (Response response = ok(XmdsConnection.get("required"))) {
                required = response.body().string();
            }

            // A line without a tab throws at parts[1] and ends the whole collection in the catch
            // below.
            for (String line : required.split("\n")) {
                if (line.isEmpty())
                    continue;
                String[] parts = line.split("\t");
                File file = PlayerReporter.getFile(this, parts[0]);
                // The MD5 is compared as hex, ignoring case.
                if (!file.exists() || !Files.asByteSource(file).hash(Hashing.md5()).toString().equalsIgnoreCase(parts[1]))
                    download("file/" + parts[0], file);
            }

            // Reached only when every listed file is in place, since any failed download jumps to
            // the catch first.
            download("schedule", PlayerReporter.getFile(this, "schedule.xml"));

            EventBus.getDefault().post(new ScheduleUpdateEvent());
            EventBus.getDefault().post(new RunActionsNowEvent());
            EventBus.getDefault().post(new SubmitQueueEvent());
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this, LogMessage.ERROR, "XmdsService", "Collection failed: " + e.getMessage()));
        }

        // Outside the try, so the next collection is asked for after a failure too.
        EventBus.getDefault().post(new XmdsScheduleEvent());
    }

    private static void download(String path, File file) throws IOException {
        try (Response response = ok(XmdsConnection.get(path));
             InputStream in = response.body().byteStream();
             OutputStream out = new FileOutputStream(file)) {
            ByteStreams.copy(in, out);
        }
    }

    private static Response ok(Response response) throws IOException {
        if (!response.isSuccessful()) {
            // Closed here because the caller's try-with-resources never receives a failed
            // response.
            response.close();
            throw new IOException(response.request().url().encodedPath() + " answered " + response.code());
        }
        return response;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
