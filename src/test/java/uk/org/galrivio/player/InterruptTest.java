/*
 * Tests share-of-voice interrupts. A Joda clock tied to the device uptime stands in for the wall
 * clock. Schedules mix normal items with shareOfVoice items. An assessment is triggered by posting
 * InterruptManageEvent or by firing the InterruptLayoutReceiver alarm, and assess waits for the
 * outcome event through Assessments. Results are read from what is showing, from paused state,
 * from played seconds and status strings, and from the INTERRUPT_STATE preferences. Tests that
 * seed state call stopLast first, so the previous player's saving on stop cannot overwrite the
 * seed.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.context;
import static uk.org.galrivio.PlayerTestSupport.item;
import static uk.org.galrivio.PlayerTestSupport.layout;
import static uk.org.galrivio.PlayerTestSupport.media;
import static uk.org.galrivio.PlayerTestSupport.run;
import static uk.org.galrivio.PlayerTestSupport.schedule;
import static uk.org.galrivio.PlayerTestSupport.settle;
import static uk.org.galrivio.PlayerTestSupport.showing;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.stopLast;
import static uk.org.galrivio.PlayerTestSupport.text;
import static uk.org.galrivio.PlayerTestSupport.write;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.InterruptLayoutReceiver;
import uk.org.galrivio.events.InterruptEndEvent;
import uk.org.galrivio.events.InterruptManageEvent;
import uk.org.galrivio.events.InterruptNowEvent;
import uk.org.galrivio.events.InterruptPendingPauseEvent;
import uk.org.galrivio.events.LayoutDurationEvent;

/**
 * Interrupts (share of voice). The wall clock follows the player's clock from 10:00:02, so the
 * first assessment after the splash (about 10:00:38) wants floor(38 / 900 * 150) = 6 seconds of a
 * 600 s share played in this quarter hour.
 */
@RunWith(RobolectricTestRunner.class)
public class InterruptTest {
    @Before
    public void wallClock() {
        // The clock starts at 10:00:02 local time and moves with SystemClock.uptimeMillis, which
        // Robolectric advances as run idles the main looper. So each run also moves the wall
        // clock, and tearDown puts the system clock back.
        long base = new LocalDateTime(2024, 5, 1, 10, 0, 2).toDateTime().getMillis();
        long startUptime = SystemClock.uptimeMillis();
        DateTimeUtils.setCurrentMillisProvider(() -> base + SystemClock.uptimeMillis() - startUptime);
    }

    /**
     * Counts the assessments' outcomes, once the display manager has taken them.
     */
    public static class Assessments {
        /**
         * Both outcome events release one permit, so assess can wait for whichever outcome the
         * assessment gives.
         */
        final Semaphore done = new Semaphore(0);

        public void onEvent(InterruptNowEvent event) {
            done.release();
        }

        public void onEvent(InterruptPendingPauseEvent event) {
            done.release();
        }
    }

    private final Assessments assessments = new Assessments();

    /**
     * The subscriber is registered once per test, after start, and tearDown unregisters it.
     */
    private Player play(String... items) throws Exception {
        write("schedule.xml", schedule(items));
        Player player = start().get();
        EventBus.getDefault().register(assessments);
        return player;
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(assessments);
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static SharedPreferences state() {
        // The interrupt manager keeps its counters here: lastPlaytimeUpdate,
        // secondsInterruptedThisPeriod, and "hashes", a JSON map from an item's id to its played
        // seconds.
        return context().getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<ScheduledAlarm> wakeups() {
        // Only alarms whose PendingIntent targets InterruptLayoutReceiver are kept, so other
        // alarms the player schedules are not counted.
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(InterruptLayoutReceiver.class.getName()))
                found.add(alarm);
        return found;
    }

    /**
     * Assesses the interrupts now, as the alarm does, and lets the player act on the outcome.
     */
    private void assess(Runnable trigger) throws InterruptedException {
        // Permits left from earlier outcomes are dropped first, so the wait below counts only this
        // trigger's outcome. The assert fails if none comes within 10 s.
        assessments.done.drainPermits();
        trigger.run();
        settle();
        assertTrue(assessments.done.tryAcquire(10, TimeUnit.SECONDS));
        // The half second lets the player act on the outcome, such as starting or pausing an
        // interrupt Layout, before the caller checks the screen.
        run(0.5);
    }

    private void assess() throws InterruptedException {
        assess(() -> EventBus.getDefault().post(new InterruptManageEvent()));
    }

    @Test
    public void behindTargetInterruptsThenTheNextInterruptPlays() throws Exception {
        write("1.xlf", layout(text("normal", 60)));
        write("9.xlf", layout(text("overlay", 60)));
        write("2.xlf", layout(text("i2", 10)));
        write("3.xlf", layout(text("i3", 10)));
        // The interrupts ask for 900 + 600 = 1500 s. Layout 9 is an overlay, shown over the normal
        // Layout.
        Player player = play(item("layout", 1, ""), item("layout", 2, "shareOfVoice=\"900\""),
                item("layout", 3, "shareOfVoice=\"600\""), "<overlays>" + item("overlay", 9, "") + "</overlays>");
        run(35);
        assertEquals("normal,overlay", showing(player));

        // The schedule (at 2.5 s) asked for an assessment a minute later; its alarm goes off early.
        List<ScheduledAlarm> wakeups = wakeups();
        assertEquals(1, wakeups.size());
        // The alarm was set for 2.5 s + 60 s = 62500 ms, with a tolerance of a second.
        assertEquals(62500, wakeups.get(0).triggerAtTime, 1000);
        assess(() -> alarms().fireAlarm(wakeups.get(0)));
        assertEquals("i2", showing(player));
        assertTrue(player.actionHandler.normalLayouts.isLayoutPaused());
        // An interrupt pauses both the normal Layout and every overlay, leaving i2 alone on
        // screen.
        assertTrue(player.actionHandler.overlays.get(0).isPaused());

        run(10);
        // After i2's 10 s, the next interrupt, i3, plays.
        assertEquals("i3", showing(player));
    }

    @Test
    public void onTargetPausesAfterTheMediaAndNormalResumes() throws Exception {
        write("1.xlf", layout(text("n1", 20) + text("n2", 20)));
        write("2.xlf", layout(text("i2", 10)));
        Player player = play(item("layout", 1, ""), item("layout", 2, "shareOfVoice=\"600\""));
        run(35);
        assertEquals("n1", showing(player));
        assess();
        assertEquals("i2", showing(player));

        // The interrupt Layout plays again after 10 s, which credits 10 s: on target at 10:00:50.
        run(12);
        // At about 10:00:50 the target is floor(50 / 900 * 150) = 8 s, and 10 s are credited, so
        // i2 plays out its media before pausing.
        assess();
        assertEquals("i2", showing(player));
        run(8);
        assertEquals("n1", showing(player));
        // The interrupt Layouts are paused, not stopped.
        assertTrue(player.actionHandler.interruptLayouts.isLayoutPaused());
        // n1 was paused after 5.5 of its 20 s; from its start again it would still show at the end.
        run(11);
        assertEquals("n1", showing(player));
        run(4);
        // n2 appears once n1's remaining 14.5 s are done, sooner than a restarted n1 would end.
        assertEquals("n2", showing(player));
    }

    @Test
    public void mediaPausedTwiceResumesFromWhereItWas() throws Exception {
        write("1.xlf", layout(text("n1", 30) + text("n2", 30)));
        write("2.xlf", layout(text("i2", 10)));
        Player player = play(item("layout", 1, ""), item("layout", 2, "shareOfVoice=\"900\""));
        run(35);
        // n1 is interrupted for 3 s twice: after about 5.5 and then 16 of its 30 s.
        for (int pause = 0; pause < 2; pause++) {
            assess();
            assertEquals("i2", showing(player));
            run(3);
            // This ends the interrupt, so the normal Layout resumes where it was paused.
            EventBus.getDefault().post(new InterruptEndEvent(false));
            run(10.5);
        }
        // After the second resume and 10.5 s more, n1 is at about 26.5 of its 30 s, so n2 follows
        // within the next 6 s.
        assertEquals("n1", showing(player));
        run(6);
        assertEquals("n2", showing(player));
    }

    @Test
    public void withNoInterruptPreparedTheFurthestBehindPlaysFirst() throws Exception {
        // Neither interrupt Layout is ready when the schedule comes, so none is prepared.
        write("1.xlf", layout(text("normal", 60)));
        // Both interrupt Layouts need late.png, which does not exist yet, so neither can be
        // prepared.
        write("85.xlf", layout(text("i85", 10), media("img", "image", 10, "<uri>late.png</uri>")));
        write("88.xlf", layout(text("i88", 10), media("img", "image", 10, "<uri>late.png</uri>")));
        Player player = play(item("layout", 1, ""), item("layout", 85, "shareOfVoice=\"600\""), item("layout", 88, "shareOfVoice=\"1200\""));
        run(35);
        write("late.png", "png");
        // It is prepared as the interrupt starts, and starts at the retry half a second later.
        assess();
        run(1);
        // At 10:00:38, 88's 1200 s share gives floor(38 / 900 * 300) = 12 s against 6 s for 85's
        // 600. With neither played, 88 is further behind and plays first.
        assertEquals("i88", showing(player));
    }

    @Test
    public void playedSecondsAreCreditedToTheEntryAndThePeriod() throws Exception {
        write("1.xlf", layout(text("normal", 60)));
        write("2.xlf", layout(text("i2", 10)));
        write("3.xlf", layout(text("i3", 10)));
        // The shares total 900 + 600 = 1500, the "of 1500" in the status checked below.
        Player player = play(item("layout", 1, ""), item("layout", 2, "shareOfVoice=\"900\""), item("layout", 3, "shareOfVoice=\"600\""));
        run(35);
        assess();
        // i2 is stopped when it expires and i3 starts; i3 is paused 3 s later.
        run(10);
        assertEquals("i3", showing(player));
        run(3);
        EventBus.getDefault().post(new InterruptEndEvent(false));
        run(0.5);
        assertEquals("normal", showing(player));

        assess();
        ArrayList<ScheduleItem> items = player.actionHandler.interruptLayouts.getSchedule();
        assertEquals(10, items.get(0).playedSeconds);
        // i2 is credited its full 10 s, and i3 only the 3 s it played before the end event.
        assertEquals(3, items.get(1).playedSeconds);
        // The status reads: 2 interrupt items, 13 = 10 + 3 seconds credited in this period, and
        // 1500 s of share in total.
        assertEquals("Interrupts active: 2 - 13 of 1500", player.actionHandler.interruptManager.getStatus());
    }

    @Test
    public void itemsFurtherBehindTheirSharePlayFirst() throws Exception {
        stopLast();
        // 2 has played 500 of its 600 s this hour, 3 none of its 300.
        state().edit().putString("lastPlaytimeUpdate", "2024-05-01 10:00:01").putString("hashes", "{\"2\":500}").commit();
        write("1.xlf", layout(text("normal", 60)));
        write("2.xlf", layout(text("i2", 10)));
        write("3.xlf", layout(text("i3", 10)));
        Player player = play(item("layout", 1, ""), item("layout", 2, "shareOfVoice=\"600\""), item("layout", 3, "shareOfVoice=\"300\""));
        run(35);
        assess();
        // i3 has played none of its share and goes first. i2 follows when i3 ends 10 s later.
        assertEquals("i3", showing(player));
        run(10);
        assertEquals("i2", showing(player));
    }

    @Test
    public void stopSavesTheCountersAndStartRestoresThoseOfThisPeriod() throws Exception {
        stopLast();
        state().edit().putString("lastPlaytimeUpdate", "2024-05-01 10:00:01").putInt("secondsInterruptedThisPeriod", 40)
                .putString("hashes", "{\"2\":40}").commit();
        write("2.xlf", layout(text("i2", 10)));
        write("schedule.xml", schedule(item("layout", 2, "shareOfVoice=\"600\"")));
        DisplayManager displayManager = start().get().actionHandler;
        run(2);
        assertEquals("Interrupts active: 1 - 40 of 600", displayManager.interruptManager.getStatus());
        // A pause of item 2 after 5 s credits those seconds. The loop polls for up to 5 s (100 ×
        // 50 ms) until the status moves off 40.
        EventBus.getDefault().post(new LayoutDurationEvent(2, 5, 2, "pause"));
        for (int i = 0; i < 100 && displayManager.interruptManager.getStatus().endsWith("40 of 600"); i++)
            Thread.sleep(50);

        // Stopped, then started again in the same period.
        ActivityController<Player> second = start();
        run(2);
        assertEquals("Interrupts active: 1 - 45 of 600", second.get().actionHandler.interruptManager.getStatus());
        second.pause().stop().destroy();
        // Destroying the player leaves no interrupt wakeup alarm scheduled.
        assertEquals(0, wakeups().size());
        assertEquals("{\"2\":45}", state().getString("hashes", ""));

        // Counters of an earlier period are not restored.
        state().edit().putString("lastPlaytimeUpdate", "2024-05-01 09:59:59").commit();
        displayManager = start().get().actionHandler;
        run(2);
        assertEquals("Interrupts active: 1 - 0 of 600", displayManager.interruptManager.getStatus());
    }

    @Test
    public void withoutInterruptsNoWakeupAndNormalPlayGoesOn() throws Exception {
        write("1.xlf", layout(text("normal", 60)));
        Player player = play(item("layout", 1, ""));
        run(35);
        // With no shareOfVoice item, no assessment alarm is set.
        assertEquals(0, wakeups().size());
        assess();
        assertEquals("normal", showing(player));
        assertEquals(0, wakeups().size());
        // The status reads: no interrupt items, 0 s credited, 0 s of share.
        assertEquals("No interrupt - 0 of 0", player.actionHandler.interruptManager.getStatus());
    }
}
