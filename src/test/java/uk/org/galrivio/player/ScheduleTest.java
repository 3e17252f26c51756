/*
 * Tests that write Layout files and a schedule.xml, start the player, and move simulated time
 * forward with run(seconds). After each step they compare showing(player), the comma-joined text
 * of the visible widgets. Most tests first run 31 s so that the 30 s splash is over. Events posted
 * on the default EventBus drive schedule updates, interrupt actions, removal, resolution changes
 * and stops. The last test also checks that the lock on actionHandler.normalLayouts is released
 * while a Layout waits for its files.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.org.galrivio.PlayerTestSupport.find;
import static uk.org.galrivio.PlayerTestSupport.item;
import static uk.org.galrivio.PlayerTestSupport.layout;
import static uk.org.galrivio.PlayerTestSupport.media;
import static uk.org.galrivio.PlayerTestSupport.run;
import static uk.org.galrivio.PlayerTestSupport.schedule;
import static uk.org.galrivio.PlayerTestSupport.settings;
import static uk.org.galrivio.PlayerTestSupport.settle;
import static uk.org.galrivio.PlayerTestSupport.showing;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.text;
import static uk.org.galrivio.PlayerTestSupport.write;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.ClearLayoutActionsEvent;
import uk.org.galrivio.events.LayoutChangeAction;
import uk.org.galrivio.events.LayoutRemoveEvent;
import uk.org.galrivio.events.LayoutStopEvent;
import uk.org.galrivio.events.ResolutionChangeEvent;
import uk.org.galrivio.events.RunActionsNowEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;

/**
 * Schedule and Layout playback: the unlicensed splash plays 30 s (its notice's duration), then
 * the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Writes the schedule and starts the player, turning the checked write failure into an
     * unchecked one so callers can pass the result straight on.
     */
    private static Player play(String scheduleXml) {
        try {
            write("schedule.xml", scheduleXml);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return start().get();
    }

    @Test
    public void layoutsPlayInTurnAndLoop() throws Exception {
        write("1.xlf", layout(text("a1", 5) + text("a2", 5)));
        write("2.xlf", layout(text("b1", 5)));
        Player player = play(schedule(item("layout", 1, ""), item("layout", 2, "")));

        // 31 s covers the 30 s splash plus a margin; with 5 s widgets, a1 shows at 31 s, a2 at 36
        // s, b1 at 41 s, and at 46 s a1 returns, which shows the list loops.
        run(31);
        assertEquals("a1", showing(player));
        run(5);
        assertEquals("a2", showing(player));
        run(5);
        assertEquals("b1", showing(player));
        run(5);
        assertEquals("a1", showing(player));
    }

    @Test
    public void mediaOutOfDateAreLeftOut() throws Exception {
        // The media's fromDt/toDt window ended long ago, so it is dropped and the first widget
        // shown is now.
        write("1.xlf", layout("<media id=\"old\" type=\"text\" duration=\"5\" fromDt=\"2000-01-01 00:00:00\" toDt=\"2001-01-01 00:00:00\">"
                + "<options><text>old</text></options><raw/></media>" + text("now", 5)));
        Player player = play(schedule(item("layout", 1, "")));

        run(31);
        assertEquals("now", showing(player));
    }

    @Test
    public void defaultLayoutPlaysWhenNothingElseAndFailsToSplash() throws Exception {
        write("5.xlf", layout(text("default", 5)));
        // A schedule holding only a default element still plays that default Layout, 5.
        Player player = play(schedule("<default file=\"5\"/>"));
        run(31);
        assertEquals("default", showing(player));

        // Layout 6 has no file here, so once the new default takes over, the splash image is the
        // only picture left.
        write("schedule.xml", schedule("<default file=\"6\"/>"));
        EventBus.getDefault().post(new ScheduleUpdateEvent());
        // The prepared default plays once more, then the default that cannot load gives the splash.
        run(11);
        assertEquals(1, find(player.findViewById(R.id.main_layout), ImageView.class).size());
    }

    @Test
    public void emptyScheduleKeepsTheSplash() {
        // With no items at all, the splash image is still the only ImageView at 41 s, after one
        // full splash cycle.
        Player player = play(schedule());
        run(41);
        assertEquals(1, find(player.findViewById(R.id.main_layout), ImageView.class).size());
    }

    @Test
    public void overlayStartsAboveAndStopsWhenUnscheduled() throws Exception {
        write("1.xlf", layout(text("normal", 30)));
        write("9.xlf", layout(text("overlay", 30)));
        // Overlays sit in their own overlays element; showing lists the normal Layout before the
        // overlay.
        Player player = play(schedule(item("layout", 1, ""), "<overlays>" + item("overlay", 9, "") + "</overlays>"));
        run(31);
        assertEquals("normal,overlay", showing(player));

        // Removing the overlay from the schedule and posting ScheduleUpdateEvent stops it within a
        // second, while the normal Layout keeps playing.
        write("schedule.xml", schedule(item("layout", 1, "")));
        EventBus.getDefault().post(new ScheduleUpdateEvent());
        run(1);
        assertEquals("normal", showing(player));
    }

    @Test
    public void actionPlaysForItsCountThenTheScheduleResumes() throws Exception {
        write("1.xlf", layout(text("normal", 30)));
        write("3.xlf", layout(text("action", 6)));
        Player player = play(schedule(item("layout", 1, "")));
        run(31);

        // Its one widget plays twice.
        EventBus.getDefault().post(new LayoutChangeAction(3, "key", "replace", false, 2));
        // Posted at 31 s, the 6 s widget shows at 32 s and 38 s, then the normal Layout is back by
        // 44 s, after two plays.
        run(1);
        assertEquals("action", showing(player));
        run(6);
        assertEquals("action", showing(player));
        run(6);
        assertEquals("normal", showing(player));
    }

    @Test
    public void actionsWaitForDownloadsAndClear() throws Exception {
        write("1.xlf", layout(text("normal", 30)));
        write("3.xlf", layout(text("three", 30)));
        write("4.xlf", layout(text("four", 30)));
        Player player = play(schedule(item("layout", 1, "")));
        run(31);

        // With its fourth argument true, the add action does not take over at once: normal still
        // shows a second later.
        EventBus.getDefault().post(new LayoutChangeAction(3, "a", "add", true, 1));
        run(1);
        assertEquals("normal", showing(player));
        // RunActionsNowEvent runs the held actions at once, and the replace with Layout 4 wins the
        // screen.
        EventBus.getDefault().post(new LayoutChangeAction(4, "b", "replace", true, 1));
        EventBus.getDefault().post(new RunActionsNowEvent());
        run(1);
        assertEquals("four", showing(player));

        // ClearLayoutActionsEvent drops the actions, and the scheduled Layout returns.
        EventBus.getDefault().post(new ClearLayoutActionsEvent());
        run(1);
        assertEquals("normal", showing(player));
    }

    @Test
    public void stopRemoveAndResolutionChange() throws Exception {
        write("1.xlf", layout(text("one", 30)));
        write("2.xlf", layout(text("two", 30)));
        Player player = play(schedule(item("layout", 1, ""), item("layout", 2, "")));
        run(31);

        // Removing the Layout that is playing moves straight on to the next item, 2.
        EventBus.getDefault().post(new LayoutRemoveEvent(1));
        run(1);
        assertEquals("two", showing(player));

        EventBus.getDefault().post(new ResolutionChangeEvent(50, "bottom-right"));
        run(1);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) find(player.findViewById(R.id.main_layout), WebView.class).get(0).getLayoutParams();
        // 3 x 50 by 4 x 50 pixels at the bottom right of 320x470, the Layout's 320x180 scaled into it.
        assertEquals(150, params.width);
        assertEquals(84, params.height);
        assertEquals(170, params.x);
        assertEquals(328, params.y);

        // With stopDelay set, LayoutStopEvent does not clear the screen at once: two still shows
        // after settle and is gone within half a second.
        settings().putBoolean("stopDelay", true).commit();
        EventBus.getDefault().post(new LayoutStopEvent(false, true));
        settle();
        assertEquals("two", showing(player));
        run(0.5);
        assertEquals("", showing(player));
    }

    @Test
    public void layoutRules() throws Exception {
        // Three regions cover the same corner, with zindex 5, 0 and 9 in file order.
        write("1.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#F00\" background=\"bg.png\">"
                + "<region id=\"top\" width=\"100\" height=\"100\" top=\"0\" left=\"0\" zindex=\"5\">" + text("top", 30) + "</region>"
                + "<region id=\"low\" width=\"100\" height=\"100\" top=\"0\" left=\"0\" zindex=\"0\">" + text("low", 30) + "</region>"
                + "<region id=\"cut\" width=\"100\" height=\"100\" top=\"0\" left=\"0\" zindex=\"9\">" + text("cut", 30) + "</region></layout>");
        write("bg.png", "png");
        // With regionLimit on and maxRegions 2, only two regions are kept; the assertion shows
        // that cut, the third region in the file, is left out despite its zindex of 9.
        settings().putBoolean("regionLimit", true).putInt("maxRegions", 2).commit();
        Player player = play(schedule(item("layout", 1, "")));
        run(31);

        // low is listed before top, in step with their zindex of 0 and 5.
        assertEquals("low,top", showing(player));
        // The background image is below every region, even one of zindex 0.
        ViewGroup main = player.findViewById(R.id.main_layout);
        assertEquals(0, main.indexOfChild(find(main, ImageView.class).get(0)));
        // The colour #F00 becomes the opaque 0xFFFF0000 set as the main layout's background.
        assertEquals(0xFFFF0000, ((ColorDrawable) main.getBackground()).getColor());
    }

    @Test
    public void brokenAndUnreadyLayoutsAreSkipped() throws Exception {
        // An unclosed tag makes 1.xlf and 5.xlf fail to parse, while 2.xlf names an image that is
        // not in the library.
        write("1.xlf", "<layout");
        write("5.xlf", "<layout");
        write("2.xlf", layout(media("img", "image", 5, "<uri>missing.png</uri>")));
        write("3.xlf", layout(text("three", 5)));
        write("4.xlf", layout(text("four", 30)));
        // Each item is tried once, those removed as they fail to load too.
        Player player = play(schedule(item("layout", 1, ""), item("layout", 2, ""), item("layout", 5, ""), item("layout", 3, ""), item("layout", 4, "")));
        run(31);
        // Items 1, 2 and 5 are skipped, so three shows at 31 s and, after its 5 s, four.
        assertEquals("three", showing(player));
        run(6);
        assertEquals("four", showing(player));
        // The broken 1.xlf is deleted, but 2.xlf, which only lacks a file, stays.
        assertFalse(PlayerReporter.getFile(player, "1.xlf").exists());
        assertTrue(PlayerReporter.getFile(player, "2.xlf").exists());
    }

    @Test
    public void onlyUnreadyLayoutGivesTheSplashUntilItsFilesArrive() throws Exception {
        // late.png is missing at start, so Layout 2 is unready and the splash keeps playing.
        write("2.xlf", layout(text("two", 5), media("img", "image", 5, "<uri>late.png</uri>")));
        Player player = play(schedule(item("layout", 2, "")));
        run(5);
        // The file arrives at 5 s, during the first splash.
        write("late.png", "png");
        // The splash prepared while 2 was unready plays again; 2 is tried again as it starts.
        run(30);
        assertFalse(showing(player).contains("two"));
        // A choice of the next Layout that never ends holds the manager's lock: wait a bounded time.
        Thread probe = new Thread(() -> {
            // The probe blocks on the same monitor; if the join below times out after 10 s, the
            // lock is still held.
            synchronized (player.actionHandler.normalLayouts) {
            }
        });
        // As a daemon, a blocked probe cannot keep the JVM running.
        probe.setDaemon(true);
        probe.start();
        probe.join(10000);
        assertFalse(probe.isAlive());
        // At 61 s the second splash, which began at 30 s, has ended, and Layout 2 is tried again
        // and plays.
        run(26);
        assertEquals("two", showing(player));
    }
}
