package uk.org.galrivio.sync;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import uk.org.galrivio.events.NextLayoutStatusEvent;
import uk.org.galrivio.events.SequenceJumpEvent;
import uk.org.galrivio.events.SyncEvent;
import uk.org.galrivio.events.SyncSubWidgetStartEvent;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.player.PlayerClock;
import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Display sync. Sync is pending while a sync file of the schedule is missing from the library.
 * The leading display POSTs each widget start and each next Layout, in order on one background
 * thread, as one JSON object to "&lt;member&gt;sync" of every group member; a member's web server
 * hands the body to receive.
 * <pre>
 * {"type":"widgetStart","syncKey":"k","duration":60,"layoutId":7,"regionId":"r0","widgetId":1,"startTime":51000,"leaderTime":50000}
 * {"type":"nextLayout","layoutFile":"8.xlf","duration":60,"layoutId":8,"widgetId":0,"startTime":50000,"leaderTime":50000}
 * </pre>
 * startTime is when the widget or Layout starts and leaderTime when the message was sent, both on
 * the leader's SystemClock.uptimeMillis(); a member's clock offset is its own uptime less leaderTime.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    private static final MediaType JSON = MediaType.get("application/json");
    private static volatile SyncManager runningInstance;

    private final Context context;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile ArrayList<String> requiredFiles = new ArrayList<>();
    private volatile boolean pending = false;

    /**
     * One sync message; the text fields of the other type stay out of the JSON.
     */
    private static class Message {
        String type;
        String syncKey;
        String layoutFile;
        int duration;
        int layoutId;
        String regionId;
        int widgetId;
        long startTime;
        long leaderTime;
    }

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        EventBus.getDefault().register(this);
        runningInstance = this;
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
        sender.shutdown();
        if (runningInstance == this)
            runningInstance = null;
    }

    public void setRequiredFiles(ArrayList<String> files) {
        requiredFiles = files;
        pending = isFileMissing();
    }

    public boolean isSyncPending() {
        return pending;
    }

    public void checkSync() {
        if (pending)
            pending = isFileMissing();
    }

    public String getSyncStatus() {
        return (pending ? "Sync pending: " : "Sync ready: ") + String.join(",", requiredFiles);
    }

    private boolean isFileMissing() {
        if (!XmdsConfig.isSyncEnabled())
            return false;

        for (String file : requiredFiles) {
            if (!PlayerReporter.getFile(context, file).exists())
                return true;
        }
        return false;
    }

    public void onEvent(SyncEvent event) {
        Message message = new Message();
        message.type = "widgetStart";
        message.syncKey = event.getSyncKey();
        message.duration = event.getDuration();
        message.layoutId = event.getLayoutId();
        message.regionId = event.getRegionId();
        message.widgetId = event.getWidgetId();
        message.startTime = event.getStartTime();
        sender.execute(() -> send(message));
    }

    public void onEvent(NextLayoutStatusEvent event) {
        Message message = new Message();
        message.type = "nextLayout";
        message.layoutFile = event.getLayoutFile();
        message.duration = event.getDuration();
        message.layoutId = event.getLayoutId();
        message.startTime = event.getStartTime();
        sender.execute(() -> send(message));
    }

    private void send(Message message) {
        if (!XmdsConfig.isSyncLeader())
            return;

        message.leaderTime = SystemClock.uptimeMillis();
        String json = new Gson().toJson(message);

        for (String member : XmdsConfig.getSyncMembers().split(",")) {
            try (Response ignored = XmdsState.httpClient.newCall(new Request.Builder()
                    .url(member + "sync")
                    .post(RequestBody.create(JSON, json))
                    .build()).execute()) {
                // The member's answer carries nothing.
            } catch (Exception e) {
                ErrorLogger.queue(new LogMessage(context, LogMessage.WARNING, TAG, "Cannot reach sync member " + member + ": " + e.getMessage()));
            }
        }
    }

    /**
     * A message that the web server received at "sync": sets the clock offset to the leader and
     * posts the widget start or the sequence jump.
     */
    public static void receive(String json) {
        if (runningInstance == null)
            return;

        Message message = new Gson().fromJson(json, Message.class);
        PlayerClock.setClockOffset(SystemClock.uptimeMillis() - message.leaderTime);

        if ("widgetStart".equals(message.type)) {
            EventBus.getDefault().post(new SyncSubWidgetStartEvent(message.duration, message.layoutId, message.regionId, message.widgetId, message.startTime));
        } else if ("nextLayout".equals(message.type)) {
            // The message names no campaign: the jump finds the Layout among the items of campaign 0.
            EventBus.getDefault().post(new SequenceJumpEvent(message.layoutFile, message.layoutId, 0, message.startTime));
        }
    }
}
