/*
 * Robolectric tests that start the Player activity through the PlayerTestSupport helpers and
 * inspect the views it places in main_layout. The first three use the plain start and check three
 * things: where the splash image is placed and how it is scaled, the licence notice in a WebView,
 * and that destroying the activity empties the layout. The last test uses a hosted start against
 * CmsStub and XmrStub servers on ports the OS picks. It runs seventy simulated seconds of
 * collections, then relays an XMR command and polls the disk for its effect. Its finally block
 * stops the hosted player before either server.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.*;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cms.CmsStub;
import xmr.XmrStub;

/**
 * The start: the splash Layout, the licence notice, the stop, and the hosted start that does
 * Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startPlaysTheSplashScaledAndCentred() {
        ActivityController<Player> player = start();
        AbsoluteLayout main = player.get().findViewById(R.id.main_layout);

        // The start writes the splash Layout as 0.xlf in the player's storage, and
        // PlayerReporter.getFile resolves that path.
        assertTrue(PlayerReporter.getFile(player.get(), "0.xlf").exists());
        List<ImageView> images = find(main, ImageView.class);
        assertEquals(1, images.size());
        assertEquals(160, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
        // 1920x1080 on the 320x470 screen: scale 1/6, centred vertically.
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) images.get(0).getLayoutParams();
        // Scale is min(320/1920, 470/1080) = 1/6, set by the width, so 1920 becomes 320 and 1080
        // becomes 180; y = (470 - 180) / 2 = 145 and x = 0.
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        assertEquals(0, params.x);
        assertEquals(145, params.y);
    }

    @Test
    public void unlicensedSplashShowsTheNotice() {
        ActivityController<Player> player = start();
        List<WebView> notices = find(player.get().findViewById(R.id.main_layout), WebView.class);

        assertEquals(1, notices.size());
        // The notice reaches the WebView through loadDataWithBaseURL, so the shadow keeps the HTML
        // it was given.
        assertTrue(shadowOf(notices.get(0)).getLastLoadDataWithBaseURL().data.contains("This client is not licenced"));
    }

    @Test
    public void destroyStopsTheDisplay() {
        ActivityController<Player> player = start();
        AbsoluteLayout main = player.get().findViewById(R.id.main_layout);
        assertTrue(main.getChildCount() > 0);

        // Lifecycle steps follow Android's order; settle then runs the queued main-thread work, so
        // the view removal can be seen.
        player.pause().stop().destroy();
        settle();

        assertEquals(0, main.getChildCount());
    }

    @Test
    public void hostedStartCollectsOnAlarmsSendsAndTakesXmrCommands() throws Exception {
        // The greeted file is not created here; its later existence is the only sign that the
        // command ran.
        File folder = tmp.newFolder(), inbox = tmp.newFolder(), greeted = new File(tmp.getRoot(), "greeted");
        Files.writeString(new File(folder, "7.xlf").toPath(), layout(text("seven", 10)));
        Files.writeString(new File(folder, "schedule.xml").toPath(), schedule(item("layout", 7, "")));
        // CmsStub serves what is in folder and writes what the player submits into inbox; port 0
        // lets the OS choose.
        CmsStub cms = CmsStub.start(folder, inbox, 0);
        XmrStub xmr = XmrStub.start(0, 3600);
        try {
            // Settings are committed before host() so the player reads them when it starts;
            // command_greet binds the command code greet to a shell touch of the greeted file.
            settings().putString("cmsAddress", "http://127.0.0.1:" + cms.getPort() + "/").putInt("collectInterval", 30)
                    .putString("xmrAddress", "127.0.0.1:" + xmr.getPort()).putString("xmrChannel", "quay7")
                    .putString("command_greet", "touch " + greeted.getAbsolutePath()).commit();
            // Collections at 2.5 s (started), 32.5 s and 62.5 s (alarms); the splash plays 30 s.
            Player player = host(70).get();

            // By 70 s the 30 s splash has ended and Layout 7 shows its text widget.
            assertEquals("seven", showing(player));
            assertTrue(inbox.list((dir, name) -> name.startsWith("log-")).length > 0);
            assertTrue(inbox.list((dir, name) -> name.startsWith("stats-")).length > 0);
            assertEquals(1, xmr.subscriberCount("quay7"));
            // The relayed message is the channel name, a space, then the JSON payload that names
            // the command.
            xmr.relay("quay7 {\"type\":\"commandAction\",\"commandCode\":\"greet\"}");
            // The command runs off the test thread, so the loop settles and sleeps for up to 50
            // rounds of 100 ms.
            for (int i = 0; i < 50 && !greeted.exists(); i++) {
                settle();
                Thread.sleep(100);
            }
            assertTrue(greeted.exists());
        } finally {
            stopLast();
            // Clearing this property keeps it from reaching later tests in the same JVM.
            System.clearProperty("robolectric.bindRealServices");
            xmr.stop();
            cms.stop();
        }
    }
}
