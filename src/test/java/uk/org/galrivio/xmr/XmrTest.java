/*
 * Runs under Robolectric to check that the player reacts to push messages from a local XMR stub,
 * with a CMS stub receiving the player's uploads into a temporary inbox folder. Before each test,
 * both stubs start on free ports, their addresses go into the player settings, and the subscriber
 * service is built and its binder registered for its intent. Each test starts the player, waits
 * for the subscription, relays messages through the stub and polls for their effect with await.
 * After each test, the Joda clock goes back to system time and the service and both stubs are
 * stopped.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.context;
import static uk.org.galrivio.PlayerTestSupport.item;
import static uk.org.galrivio.PlayerTestSupport.layout;
import static uk.org.galrivio.PlayerTestSupport.run;
import static uk.org.galrivio.PlayerTestSupport.schedule;
import static uk.org.galrivio.PlayerTestSupport.settings;
import static uk.org.galrivio.PlayerTestSupport.showing;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.text;
import static uk.org.galrivio.PlayerTestSupport.write;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import cms.CmsStub;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.events.XmrReconfigureEvent;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerClock;
import uk.org.galrivio.xmds.XmdsService;
import xmr.XmrStub;

/**
 * The push channel: the player binds the real subscriber service (handed to Robolectric's
 * bindService as Android would create it), which subscribes to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private XmrStub xmr;
    private CmsStub cms;
    private File inbox;
    private ServiceController<XmrSubscriberService> service;

    @Before
    public void startStandIns() throws Exception {
        // Port 0 lets the system pick a free port, read back by getPort; a 3600-second period
        // keeps the stub's own heartbeats out of a test, so only relayed "H" messages count.
        xmr = XmrStub.start(0, 3600);
        inbox = folder.newFolder("inbox");
        // Posts to /log, /stats, /status and /screenshot are written into inbox as
        // "<path>-<n>.<ext>", which is what received() scans.
        cms = CmsStub.start(folder.newFolder("cms"), inbox, 0);
        String address = "127.0.0.1:" + xmr.getPort();
        settings().putString("xmrAddress", address).putString("xmrChannel", "display1")
                .putString("cmsAddress", "http://127.0.0.1:" + cms.getPort() + "/").commit();

        // The intent carries the same address and channel as the settings, so the service built
        // from it matches what the player is configured for.
        Intent intent = new Intent(context(), XmrSubscriberService.class)
                .putExtra("XMR_ADDRESS", address).putExtra("XMR_CHANNEL", "display1");
        service = Robolectric.buildService(XmrSubscriberService.class, intent).create();
        // Stops unbindService from also calling onServiceDisconnected, so disabling the channel
        // only removes the bound connection.
        app().setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bindService with an equal intent now gets the binder of the service created above.
        app().setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(context(), XmrSubscriberService.class), service.get().onBind(intent));
    }

    @After
    public void stopStandIns() {
        // The Joda clock is global, so without this reset the 16-minute offset from the heartbeat
        // test would carry into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        service.destroy();
        xmr.stop();
        cms.stop();
    }

    private static ShadowApplication app() {
        return shadowOf((Application) context());
    }

    /**
     * Moves the clock on until done, giving the socket threads real time too.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds of 100 ms sleep give the socket threads about five seconds of real
        // time before the assertion fails.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            run(0.5);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean subscribed() {
        // Exactly one, so a duplicate subscription on the same channel also counts as not
        // subscribed.
        return xmr.subscriberCount("display1") == 1;
    }

    private static boolean started(Class<?> kind) {
        // Matches on class name; tests call clearStartedServices first so that starts from earlier
        // steps don't satisfy this.
        return app().getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(kind.getName()));
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(line -> line.msg.contains(text));
    }

    private boolean received(String path, String text) {
        // The "-" after the path keeps, for example, "status" from matching any other endpoint's
        // files.
        File[] files = inbox.listFiles((dir, name) -> name.startsWith(path + "-"));
        for (File file : files) {
            try {
                // Decodes with the platform default charset.
                if (new String(Files.readAllBytes(file.toPath())).contains(text))
                    return true;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    @Test
    public void reconfigureBindsAndSubscribesThenUnbindsWhenDisabled() throws Exception {
        start();
        await(this::subscribed);
        // One bound connection shows the player bound the service rather than only starting it.
        assertEquals(1, app().getBoundServiceConnections().size());

        // Removing the address and then posting the event makes the player reread its settings and
        // find the channel disabled.
        settings().remove("xmrAddress").commit();
        EventBus.getDefault().post(new XmrReconfigureEvent());
        await(() -> app().getBoundServiceConnections().isEmpty());
    }

    @Test
    public void layoutAndCollectionMessagesAreActedOn() throws Exception {
        write("1.xlf", layout(text("normal", 30)));
        write("3.xlf", layout(text("action", 30)));
        write("schedule.xml", schedule(item("layout", 1, "")));
        Player player = start().get();
        run(31);
        await(this::subscribed);
        assertEquals("normal", showing(player));

        // Layout 3 is "3.xlf", written above with the "action" text, so seeing "action" shows that
        // the layout change was applied.
        xmr.relay("display1 {\"type\":\"changeLayout\",\"layoutId\":3,\"actionKey\":\"k\",\"changeMode\":\"replace\",\"plays\":1}");
        await(() -> showing(player).equals("action"));
        xmr.relay("display1 {\"type\":\"revertToSchedule\"}");
        await(() -> showing(player).equals("normal"));

        // Clears earlier service starts so that only a start caused by collectNow can satisfy the
        // check below.
        app().clearStartedServices();
        xmr.relay("display1 {\"type\":\"collectNow\"}");
        await(() -> started(XmdsService.class));
    }

    @Test
    public void cmsMessagesAreActedOn() throws Exception {
        // The command code "hello" in the commandAction message below is paired with this
        // setting's shell command.
        settings().putString("command_hello", "echo hello").commit();
        start();
        await(this::subscribed);

        // The three messages are sent back to back; each wait below checks a separate effect, so
        // their order of arrival doesn't matter.
        xmr.relay("display1 {\"type\":\"screenShot\"}");
        xmr.relay("display1 {\"type\":\"commandAction\",\"commandCode\":\"hello\"}");
        xmr.relay("display1 {\"type\":\"licenceCheck\"}");
        // An empty text always matches, so any screenshot upload passes.
        await(() -> received("screenshot", ""));
        await(() -> logged("CommandTask", "exited 0: hello"));
        // CmsStub always answers /licence with 403, and the player is expected to report that in a
        // status upload.
        await(() -> received("status", "licenceResult=Not licenced"));
    }

    @Test
    public void heartbeatRecordsTheTimeAndSilenceReconfigures() throws Exception {
        start();
        await(this::subscribed);
        // Read after subscribing, so the strict isAfter below needs a heartbeat recorded later
        // than this one.
        DateTime before = PlayerClock.getLastXmrHeartbeat();
        xmr.relay("display1 {\"type\":\"H\"}");
        await(() -> PlayerClock.getLastXmrHeartbeat().isAfter(before));

        app().clearStartedServices();
        // 16 × 60 × 1000 = 960000 ms puts the Joda clock 16 minutes past the last recorded
        // heartbeat.
        DateTimeUtils.setCurrentMillisOffset(16 * 60 * 1000);
        EventBus.getDefault().post(new HeartBeatEvent(60));
        await(() -> started(XmrSubscriberService.class));
    }

    @Test
    public void unreadableLostAndFailedConnectionsAreLoggedAsErrors() throws Exception {
        start();
        await(this::subscribed);

        // The stub relays whatever follows the first space, so the raw "not json" reaches the
        // subscriber.
        xmr.relay("display1 not json");
        await(() -> logged("mXmrActivity", "not understood: not json"));
        // Stopping the stub closes the subscriber socket from the server side.
        xmr.stop();
        await(() -> logged("mXmrActivity", "closed by the server"));
        // With the server socket closed, the reconnect that follows this event can only fail to
        // connect.
        EventBus.getDefault().post(new XmrReconfigureEvent());
        await(() -> logged("mXmrActivity", "failed: java.net.ConnectException"));
    }
}
