/*
 * Tests of the player's exchange with CmsStub, which serves schedule, Layouts and files from
 * folder and stores each submission in inbox as a file whose name starts with its kind: log-,
 * stats-, status- or screenshot-. Before each test the stub starts and cmsAddress points at it.
 * Each test then starts the player, posts events and settles, and checks the inbox, shadow alarms,
 * broadcasts and started activities. Services the player asks for are run by hand through
 * runService. waitFor and assertSent poll in simulated time, for at most 200 steps of 0.25 s.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.*;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cms.CmsStub;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.*;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.update.InstallService;

/**
 * The CMS link against the stand-in CMS: what the player fetches and what arrives in its inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsLinkTest {
    /**
     * Its dates span 2000 to 2099, so Layout 7 counts as current.
     */
    private static final String SCHEDULE_7 = "<schedule><layout file=\"7\" scheduleid=\"1\" fromdt=\"2000-01-01 00:00:00\""
            + " todt=\"2099-01-01 00:00:00\" duration=\"60\"/></schedule>";
    private static final String LAYOUT_7 = layout(media("m7", "text", 5, "<text>Collected</text>"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private File inbox;
    private CmsStub cms;
    private ActivityController<Player> player;

    @Before
    public void startCms() throws Exception {
        // The folders are made only once so that a test can call startCms again and keep the same
        // folder and inbox.
        if (folder == null) {
            folder = tmp.newFolder();
            inbox = tmp.newFolder();
        }
        // Each start gets a new port, so cmsAddress is rewritten every time.
        cms = CmsStub.start(folder, inbox, 0);
        settings().putString("cmsAddress", "http://127.0.0.1:" + cms.getPort() + "/").commit();
    }

    @After
    public void stop() {
        // Destroying and settling stops the player's work before the stub goes away.
        if (player != null)
            player.pause().stop().destroy();
        settle();
        cms.stop();
    }

    @Test
    public void collectionFetchesWhatDiffersThenPlaysTheSchedule() throws Exception {
        Files.writeString(new File(folder, "7.xlf").toPath(), LAYOUT_7);
        Files.writeString(new File(folder, "same.txt").toPath(), "same");
        Files.writeString(new File(folder, "changed.txt").toPath(), "new");
        Files.writeString(new File(folder, "schedule.xml").toPath(), SCHEDULE_7);
        // The server's same.txt matches the local copy, while changed.txt differs.
        File same = write("same.txt", "same");
        // A fixed modified time shows whether the file was downloaded again; the later check finds
        // it untouched.
        same.setLastModified(1000000L);
        File changed = write("changed.txt", "old");
        player = start();

        // The event makes the player start XmdsService, and runService then runs it.
        post(new StartXmdsServiceEvent());
        runService(XmdsService.class);
        // The unlicensed splash plays out its notice (30 s) before Layout 7 starts.
        waitFor(() -> shows("Collected"));

        assertEquals(1000000L, same.lastModified());
        assertEquals("new", read(changed));
        assertNotNull(alarmFor("XmdsServiceReceiver"));
        // After the collection, the next schedule check is set more than 290 s ahead.
        assertTrue(player.get().actionHandler.nextScheduleCheck.isAfter(LocalDateTime.now().plusSeconds(290)));
    }

    @Test
    public void unreachableCmsIsLoggedAndTheNextCollectionStillScheduled() throws Exception {
        player = start();
        // Stopping the CMS first makes this collection fail, yet the alarm for the next one still
        // appears.
        cms.stop();
        post(new StartXmdsServiceEvent());
        runService(XmdsService.class);
        waitFor(() -> alarmFor("XmdsServiceReceiver") != null);

        // A restarted CMS, on a new port but with the same inbox, receives the queued failure log.
        startCms();
        assertSent("log", "Collection failed");
    }

    @Test
    public void logsAndPairedStatsAreSentUnlessStatsAreDisabled() throws Exception {
        // The Layout and schedule are written locally, so they play without a collection.
        write("7.xlf", LAYOUT_7);
        write("schedule.xml", SCHEDULE_7);
        settings().putBoolean("layoutReporting", true).commit();
        player = start();

        assertSent("log", "Layout started: 7");
        // Stats lines are tab-separated: kind, Layout id, widget id.
        assertSent("stats", "layout\t7\t\t");
        assertSent("stats", "widget\t7\tm7\t");
        // The splash's events are not enabled.
        assertFalse(sent("stats").contains("\t0\t"));

        // After stats are disabled, 6 s lets the 5 s widget finish again, yet no new stats file
        // arrives.
        settings().putBoolean("statsEnabled", false).commit();
        long stats = count("stats");
        run(6);
        post(new SubmitQueueEvent());
        assertEquals(stats, count("stats"));
    }

    @Test
    public void statusValuesAreSent() {
        player = start();
        // 15 s of main-looper time pass before the status events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        post(new StatusChangeEvent("mood", "fine"));
        post(new InfoScreenScrapeEvent());

        // The size matches the 320x470 test screen.
        assertSent("status", "screenSize=320x470");
        assertSent("status", "licensed=false");
        assertSent("status", "mood=fine");
        assertSent("status", "statusDialog=Interrupts: No interrupt");
    }

    @Test
    public void screenShotsAreDrawnTakenByScreencapOrBroadcast() throws Exception {
        player = start();
        post(new ScreenShotRequestEvent());
        // The default method draws the view and submits one screenshot.
        waitFor(() -> count("screenshot") == 1);

        // screencap cannot run here, so a failure is logged; the JPEG written at screen.jpg goes
        // with the second screenshot that still arrives.
        settings().putString("screenShotMethod", "screencap").commit();
        post(new ScreenShotRequestEvent());
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "screen.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> count("screenshot") == 2);
        assertSent("log", "Cannot run /system/bin/screencap -p ");

        // Any other method value is sent as a broadcast with that action.
        settings().putString("screenShotMethod", "my.SHOT").commit();
        post(new ScreenShotRequestEvent());
        assertTrue(app().getBroadcastIntents().stream().anyMatch(i -> "my.SHOT".equals(i.getAction())));
    }

    @Test
    public void screenShotWithoutPathIsLoggedAndTheIntervalSetsTheAlarm() {
        player = start();
        post(new ExternalScreenShotEvent(""));
        assertSent("log", "External ScreenShot Event without Path");

        settings().putInt("screenShotInterval", 5).commit();
        post(new ScreenShotIntervalChangeEvent());
        // The interval is in minutes: 5 x 60000 = 300000 ms between alarms.
        assertEquals(300000L, alarmFor("ScreenShotReceiver").getIntervalMs());

        settings().putInt("screenShotInterval", 0).commit();
        post(new ScreenShotIntervalChangeEvent());
        // An interval of 0 removes the alarm.
        assertNull(alarmFor("ScreenShotReceiver"));
    }

    @Test
    public void heartBeatRestartsTheWebServerAndRequestsAnOverdueSchedule() throws Exception {
        int port;
        // The port is held while the player starts, so its web server cannot bind; leaving the try
        // frees it for the restart.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = taken.getLocalPort();
            settings().putInt("webServerPort", port).commit();
            player = start();
        }
        // Sets the next check 16 minutes in the past, so the heart beat finds it overdue.
        post(new NextScheduleCheckEvent(LocalDateTime.now().minusMinutes(16)));
        post(new HeartBeatEvent(60));

        assertSent("log", "Local Web Server isnt running");
        assertSent("log", "We have missed our schedule check");
        // Neither the network nor XMDS is reported as down.
        assertFalse(sent("log").contains("Network currently down"));
        assertFalse(sent("log").contains("XMDS not available"));
        // Once the heart beat restarts the web server, a connection to the port succeeds.
        waitFor(() -> {
            try (Socket restarted = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void interlockRestartsAnOverdueHeartBeat() {
        player = start();
        // A heart beat 10 minutes old counts as overdue; the interlock must start a new one within
        // a minute.
        player.get().actionHandler.lastHeartBeat = LocalDateTime.now().minusMinutes(10);
        post(new HeartBeatInterlockEvent());

        waitFor(() -> player.get().actionHandler.lastHeartBeat.isAfter(LocalDateTime.now().minusMinutes(1)));
        assertSent("log", "We have missed our heart beat");
    }

    @Test
    public void refusedLicenceIsNotLicensedEvenAfterAnEarlierSuccess() {
        // A stored earlier remote success does not outweigh the refusal that follows.
        context().getSharedPreferences("licence", Context.MODE_PRIVATE).edit().putLong("lastRemoteSuccess", 1).commit();
        player = start();
        post(new LicenceCheckEvent());

        assertSent("status", "licenceResult=Not licenced");
        assertFalse(XmdsState.isLicensed());
    }

    @Test
    public void commandActionRunsTheConfiguredCommand() {
        settings().putString("command_hello", "echo hello there").commit();
        player = start();
        post(new CommandActionEvent("hello"));
        post(new CommandActionEvent("unknown"));

        // The log line holds the command, its exit code, and its output.
        assertSent("log", "echo hello there exited 0: hello there");
        assertSent("log", "CommandActionEvent: Unknown Command");
    }

    @Test
    public void installHandsTheApkToTheSystemInstaller() {
        player = start();
        // The InstallEvent makes the player start InstallService with the path.
        post(new InstallEvent("/data/update.apk"));
        ServiceController<InstallService> service = runService(InstallService.class);

        Intent install = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///data/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The activity is started from a service, so it needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static org.robolectric.shadows.ShadowApplication app() {
        return shadowOf((Application) context());
    }

    /**
     * Settling after each post runs the main-thread handlers before any assertion.
     */
    private static void post(Object event) {
        EventBus.getDefault().post(event);
        settle();
    }

    /**
     * Runs the service that the player started, as Android would.
     */
    private static <T extends android.app.Service> ServiceController<T> runService(Class<T> kind) {
        // Waits for the player's start request, checks its class, then creates the service and
        // delivers the intent with flags 0 and start id 1.
        waitFor(() -> app().peekNextStartedService() != null);
        Intent intent = app().getNextStartedService();
        assertEquals(kind.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(kind, intent).create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 200 steps of 0.25 s, 50 s in all, then a final assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            run(0.25);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sends the queues until the text arrives at the path.
     */
    private void assertSent(String path, String text) {
        waitFor(() -> {
            // Each poll first sends the queues, so the text can reach the inbox.
            post(new SubmitQueueEvent());
            return sent(path).contains(text);
        });
    }

    private boolean shows(String text) {
        // Searches every WebView under the decor view for HTML that contains the text.
        for (WebView view : find(player.get().getWindow().getDecorView(), WebView.class))
            if (shadowOf(view).getLastLoadDataWithBaseURL().data.contains(text))
                return true;
        return false;
    }

    private static ScheduledAlarm alarmFor(String receiver) {
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Finds the alarm by the class name of its PendingIntent's receiver, or returns null if
        // none matches.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith(receiver))
                return alarm;
        return null;
    }

    private String sent(String path) {
        StringBuilder all = new StringBuilder();
        // Joins the content of every inbox file whose name starts with the path and a dash.
        for (File file : inbox.listFiles())
            if (file.getName().startsWith(path + "-"))
                all.append(read(file));
        return all.toString();
    }

    private long count(String path) {
        return inbox.list((dir, name) -> name.startsWith(path + "-")).length;
    }

    private static String read(File file) {
        try {
            // Wraps the IOException so the helper can be used inside lambdas.
            return Files.readString(file.toPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
