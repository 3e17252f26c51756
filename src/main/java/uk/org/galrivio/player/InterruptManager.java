package uk.org.galrivio.player;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.alarms.InterruptLayoutReceiver;
import uk.org.galrivio.events.InterruptNowEvent;
import uk.org.galrivio.events.InterruptPendingPauseEvent;
import uk.org.galrivio.events.LayoutDurationEvent;
import uk.org.galrivio.logging.AppLog;

/**
 * The interrupt manager, which is responsible to amongst other things:
 * - Tagging interrupt layouts with their played seconds and ordering them by priority
 * - Calculating whether a new layout should be played
 * - Keeping track of the seconds played per period and per event
 */
public class InterruptManager {
    private final Context context;
    private final LayoutManager layoutManager;
    // Unit is seconds.
    private int secondsInterrupted = 0;
    private int scheduledSeconds = 0;
    private int scheduleSize = 0;

    private LocalDateTime lastInterruption;
    private LocalDateTime lastPlaytimeUpdate;
    private LocalDateTime lastScheduleUpdate;

    /**
     * Keys are item.eventId when a schedule arrives and event.getScheduleId() when playtime is
     * recorded; the two must match for seconds to land on the scheduled entry.
     */
    private HashMap<Integer, Integer> playedSeconds;

    /**
     * Shared by saveState and start; stored times carry no zone and no fractions of a second.
     */
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public InterruptManager(Context context, LayoutManager layoutManager) {
        this.context = context;
        this.layoutManager = layoutManager;
        playedSeconds = new HashMap<>();
    }

    /**
     * Update the current schedule with the received schedule.
     *
     * @param newSchedule A list of ScheduleItems that represent the interrupt schedule items.
     */
    public void updateCurrentSchedule(ArrayList<ScheduleItem> newSchedule) {
        AppLog.forTag("XFA:InterruptManager").info("updateCurrentSchedule: new schedule has %s items", newSchedule.size());

        // An empty schedule leaves scheduledSeconds and the counters untouched and requests no
        // wakeup.
        if (newSchedule.size() == 0) {
            scheduleSize = 0;
        } else {
            scheduleSize = newSchedule.size();
            int totalScheduledSeconds = 0;
            for (ScheduleItem item : newSchedule) {
                totalScheduledSeconds += item.duration;
                // Existing counters are kept, and counters for events missing from the new
                // schedule are not removed.
                if (!playedSeconds.containsKey(item.eventId)) {
                    playedSeconds.put(item.eventId, 0);
                }
            }

            // The first update of an hour replaces the total; later ones in the same hour can only
            // raise it, so a shorter schedule mid-hour never lowers the target.
            if (isScheduleStale()) {
                scheduledSeconds = totalScheduledSeconds;
            } else {
                // Only increae the scheduled seconds, if it increases.
                scheduledSeconds = Math.max(scheduledSeconds, totalScheduledSeconds);
            }

            // Request a wakeup in a minute
            InterruptLayoutReceiver.scheduleWakeup(context, 60 * 1000);
        }
        lastScheduleUpdate = LocalDateTime.now();
    }

    /**
     * Assess whether the then current interrupt is still valid.
     * If not valid, update it with one with a higher score.
     * if no new one exists, then end this one.
     */
    public void assessAndUpdateInterrupt() {
        synchronized (this) {
            // Returns before saveState and before requesting the next wakeup.
            if (scheduleSize <= 0) {
                EventBus.getDefault().post(new InterruptPendingPauseEvent());
                return;
            }

            // Check if we need to reset any set params
            resetExpiredCounters();

            LocalDateTime periodStart = getPeriodStart();
            LocalDateTime now = LocalDateTime.now();

            // Determine the time range we're working in
            Seconds hourPeriod = Seconds.secondsBetween(getHourStart(), now);
            Seconds interruptPeriod = Seconds.secondsBetween(periodStart, now);

            for (ScheduleItem item : layoutManager.getSchedule()) {
                try {
                    // The catch turns a missing counter into 0 played seconds.
                    item.playedSeconds = playedSeconds.get(item.eventId);
                } catch (NullPointerException e) {
                    item.playedSeconds = 0;
                }
            }

            // Sorting ascending and then reversing puts the highest priority first; items with
            // equal priority end up in reverse of their earlier order.
            Collections.sort(layoutManager.getSchedule(), (lhs, rhs) -> compareInterruptPriority(hourPeriod, lhs, rhs));
            Collections.reverse(layoutManager.getSchedule());

            // Should we have interrupted or not?
            // We're dealing with a linear expectation here: by this point in the period we expect a proportional
            // share of the period's target playtime. If that's not met, we add an interrupt. If it is met, we
            // resume the main schedule.

            double periodFraction = interruptPeriod.getSeconds() / getPeriodLength(); // fraction of the period elapsed
            double targetPlaytime = ((double) scheduledSeconds / 3600) * getPeriodLength(); // seconds to play per period
            // Example: 600 scheduled seconds give a targetPlaytime of 600 / 3600 * 900 = 150; with
            // a fraction of 0.5 secondTarget is floor(75.0) = 75.
            int secondTarget = (int) Math.floor(periodFraction * targetPlaytime);
            // Now we know how far along the period we are and have a target, we can roughly determine if we're on target or not.

            Seconds lastInterruptPeriod = Seconds.secondsBetween(lastInterruption, now);

            AppLog.forTag("XFA:InterruptManager").info("assessAndUpdateInterrupt: Target: %s (%s), Required: %s, Interrupted: %s, Last interrupt: %s, Period: %s, Hashes: %s",
                    targetPlaytime, scheduledSeconds, secondTarget, secondsInterrupted, lastInterruptPeriod.getSeconds(), periodStart.toString(dateFormat), new Gson().toJson(playedSeconds));

            // Interrupt only while behind the linear target for this point in the period.
            if (secondsInterrupted < secondTarget) {
                AppLog.forTag("XFA:InterruptManager").info("assessAndUpdateInterrupt: Should interrupt, setting next sequence and calling Interrupt.");
                layoutManager.setNextSequenceToStart();
                EventBus.getDefault().post(new InterruptNowEvent());
            } else {
                EventBus.getDefault().post(new InterruptPendingPauseEvent());
            }

            // Saved on every assessment so a restart can restore the counters.
            saveState();

            // Request a wakeup in a minute
            InterruptLayoutReceiver.scheduleWakeup(context, 60 * 1000);
        }
    }

    private static int compareInterruptPriority(Seconds hourPeriod, ScheduleItem lhs, ScheduleItem rhs) {
        // Both items are scored at the same argument, so the order depends only on priorityAt.
        double lhsPriority = lhs.priorityAt(3600 - hourPeriod.getSeconds());
        double rhsPriority = rhs.priorityAt(3600 - hourPeriod.getSeconds());
        AppLog.forTag("XFA:InterruptManager").debug("Comparing %s / %ss [%s] with %ss / %s [%s]", lhs.eventId, lhs.duration, lhsPriority, rhs.duration, rhs.eventId, rhsPriority);

        return Double.compare(lhsPriority, rhsPriority);
    }

    /**
     * Notification that we've just interrupted.
     */
    public synchronized void setInterrupted() {
        lastInterruption = LocalDateTime.now();
        AppLog.forTag("XFA:InterruptManager").debug("setInterrupted");
    }

    /**
     * Record the length of time played in the received event and update the seconds played counter.
     * @param event - Playitem event.
     */
    public synchronized void recordSecondsPlayed(LayoutDurationEvent event) {
        // Reset counters that belong to a past period first.
        resetExpiredCounters();

        // Add these seconds to the global counter.
        secondsInterrupted += event.getDuration();
        // Set only after resetExpiredCounters, which checks the previous value against the period
        // and hour start; setting it first would make a past period look current and keep its
        // seconds.
        lastPlaytimeUpdate = LocalDateTime.now();

        // Also add them to the per event counter.
        if (playedSeconds.containsKey(event.getScheduleId())) {
            int totalPlaytimeForEvent;
            try {
                // A key can be present with a null value, as after restoring hashes; unboxing it
                // throws, and the count then starts from this duration.
                totalPlaytimeForEvent = playedSeconds.get(event.getScheduleId()) + event.getDuration();
            } catch (NullPointerException e) {
                totalPlaytimeForEvent = event.getDuration();
            }
            playedSeconds.put(event.getScheduleId(), totalPlaytimeForEvent);
        } else {
            // The event has no counter yet, start one.
            AppLog.forTag("XFA:InterruptManager").info("recordSecondsPlayed: for event not in hashes, adding it. eventId: %s", event.getScheduleId());
            playedSeconds.put(event.getScheduleId(), event.getDuration());
        }

        AppLog.forTag("XFA:InterruptManager").info("recordSecondsPlayed: Added %s, new total is %s, from scheduleId: %s and layoutId: %s, type: %s",
                event.getDuration(), secondsInterrupted, event.getScheduleId(), event.getLayoutId(), event.getType());
    }

    /**
     * Check if we need to reset counters, and if we do, do it.
     */
    private void resetExpiredCounters() {
        // If we have passed into a new period, set the counter to 0
        if (isInterruptPeriodStale()) {
            secondsInterrupted = 0;
        }

        // If we have passed into a new hour, clear the per event counters
        if (isPlaytimeStale()) {
            // Both checks rely on lastPlaytimeUpdate, so the counters stay reset until
            // recordSecondsPlayed sets it again.
            playedSeconds.clear();
        }
    }



    /**
     * Get the start of the current period: each hour is split into four 15 minute chunks.
     * We use a linear expectation of interrupt times within the chunk we're currently in.
     *
     * @return - start of the current period
     */
    private LocalDateTime getPeriodStart() {
        LocalDateTime currentTime = LocalDateTime.now();
        int minute = currentTime.getMinuteOfHour();

        // Hours are split into four "periods" of which one is now. Either 0, 15, 30 or 45 minute ticks.
        if (minute < 15) {
            // Minute 14 maps to the 0 period, 15 to the 15 period, 44 to the 30 period and 45 and
            // later to the 45 period.
            return currentTime.withSecondOfMinute(0).withMinuteOfHour(0);
        } else if (minute < 30) {
            return currentTime.withSecondOfMinute(0).withMinuteOfHour(15);
        } else if (minute < 45) {
            return currentTime.withSecondOfMinute(0).withMinuteOfHour(30);
        } else {
            return currentTime.withSecondOfMinute(0).withMinuteOfHour(45);
        }
    }

    /**
     * Get the current "fair share" period: an hour.
     * @return the current hour.
     */
    private LocalDateTime getHourStart() {
        LocalDateTime now = LocalDateTime.now();
        return now.withSecondOfMinute(0).withMinuteOfHour(0);
    }

    /**
     * Are our last data points old enough to be considered irrelevant?
     */
    private boolean isPlaytimeStale() {
        // Null, before any playtime is recorded, counts as stale.
        return lastPlaytimeUpdate == null || lastPlaytimeUpdate.isBefore(getHourStart());
    }

    /**
     * Is the current period stale - i.e. we're in a new period.
     */
    private boolean isInterruptPeriodStale() {
        return lastPlaytimeUpdate == null || lastPlaytimeUpdate.isBefore(getPeriodStart());
    }

    private boolean isScheduleStale() {
        return lastScheduleUpdate == null || lastScheduleUpdate.isBefore(getHourStart());
    }

    /**
     * Bring state back from memory and get things ready.
     */
    public void start() {
        AppLog.forTag("XFA:InterruptManager").debug("start");
        SharedPreferences prefs = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE);

        String lastInterruptionSerialised = prefs.getString("lastInterruption", null);
        if (Strings.isNullOrEmpty(lastInterruptionSerialised)) {
            // Without a stored value the last interruption counts as now.
            lastInterruption = LocalDateTime.now();
        } else {
            lastInterruption = dateFormat.parseLocalDateTime(lastInterruptionSerialised);
        }

        String lastPlaytimeUpdateSerialised = prefs.getString("lastPlaytimeUpdate", null);
        if (Strings.isNullOrEmpty(lastPlaytimeUpdateSerialised)) {
            // A missing value leaves this null, so the checks below treat both counters as stale
            // and restore neither.
            lastPlaytimeUpdate = null;
        } else {
            lastPlaytimeUpdate = dateFormat.parseLocalDateTime(lastPlaytimeUpdateSerialised);
        }
        // Must follow loading lastPlaytimeUpdate; seconds are restored only if saved within the
        // current period.
        if (!isInterruptPeriodStale()) {
            secondsInterrupted = prefs.getInt("secondsInterruptedThisPeriod", 0);
        }

        // Only try to get the hashes if the playtimeupdate is still fresh.
        if (!isPlaytimeStale()) {
            String hashes = prefs.getString("hashes", "");
            if (!Strings.isNullOrEmpty(hashes)) {
                // Replaces the whole map with the stored one.
                playedSeconds = new Gson().fromJson(hashes, new TypeToken<HashMap<Integer, Integer>>() {}.getType());
            }
        }


        AppLog.forTag("XFA:InterruptManager").debug("started");
    }

    /**
     * Cleanly stop the InterruptManager
     */
    public void stop() {
        // Request no more wakeups from the alarm manager.
        InterruptLayoutReceiver.cancelWakeup(context);
        // Saved before clearing so the stored hashes keep the counters.
        saveState();
        playedSeconds.clear();
    }

    /**
     * Save most of the state of the interrupt manager to shared preferences.
     */
    private void saveState() {
        SharedPreferences.Editor editor = context.getSharedPreferences("INTERRUPT_STATE", Context.MODE_PRIVATE).edit();
        editor.putString("lastInterruption", lastInterruption.toString(dateFormat));
        // A null value writes nothing, so any earlier saved value stays in the preferences.
        if (lastPlaytimeUpdate != null) {
            editor.putString("lastPlaytimeUpdate", lastPlaytimeUpdate.toString(dateFormat));
        }
        editor.putInt("secondsInterruptedThisPeriod", secondsInterrupted);

        editor.putString("hashes", new Gson().toJson(playedSeconds));
        // apply writes in the background and does not report failure.
        editor.apply();
    }


    /**
     * Get a string summary of the current status of the interrupt manager.
     * @return the status summary
     */
    public String getStatus() {
        StringBuilder message = new StringBuilder();

        if (scheduleSize <= 0) {
            message.append("No interrupt");
        } else {
            message.append("Interrupts active: ");
            message.append(scheduleSize);
        }

        // Shows the period's played seconds against the full scheduled total, not the period
        // target.
        message.append(" - ").append(secondsInterrupted).append(" of ").append(scheduledSeconds);

        return message.toString();
    }

    /**
     * 900 seconds, four periods per hour to match getPeriodStart.
     */
    private double getPeriodLength() {
        // 15 Minutes in seconds
        return 15.0 * 60.0;
    }
}
