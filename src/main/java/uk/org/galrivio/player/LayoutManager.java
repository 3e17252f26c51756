package uk.org.galrivio.player;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.events.InterruptEndEvent;
import uk.org.galrivio.events.InterruptNowEvent;
import uk.org.galrivio.events.LayoutChangeEvent;
import uk.org.galrivio.events.LayoutStartNextEvent;
import uk.org.galrivio.events.NextLayoutStatusEvent;
import uk.org.galrivio.events.PrepareNextLayoutEvent;
import uk.org.galrivio.events.SyncSubWidgetStartEvent;
import uk.org.galrivio.exceptions.EmptyScheduleException;
import uk.org.galrivio.exceptions.LayoutChangedException;
import uk.org.galrivio.exceptions.LayoutStartException;
import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.LayoutStateLog;

/**
 * Drives one sequence of Layouts from a schedule. It keeps a prepared next Layout next to the
 * playing one. A mode of "interrupt" switches the events and fallbacks to interrupt behaviour.
 */
public class LayoutManager {
	private final String tag = "XFA:LayoutManager";

	private final String mode;

	private final Object scheduleLock = new Object();
	private final Player player;
	private final DisplayManager displayManager;
	private final AbsoluteLayout container;
	private Layout currentLayout;
	private Layout nextLayout;

	private boolean running = false;
	private boolean settingNextLayout = false;
	private boolean retryQueued = false;
	private ArrayList<ScheduleItem> schedule = new ArrayList<>();
	private int sequenceIndex = -1;
	/**
	 * Held in a field so the same Runnable instance is posted every time a retry is queued.
	 */
	private final Runnable startNextRunnable = this::retryStartNextLayout;


	public LayoutManager(Player player, DisplayManager displayManager, AbsoluteLayout container, String mode) {
		this.player = player;
		this.displayManager = displayManager;
		this.container = container;
		this.mode = mode;
	}

	private Context getContext() {
		return player.getApplicationContext();
	}

	private boolean isInterrupt() {
		return this.mode.equals("interrupt");
	}

	public void start() {
		this.running = true;
	}

	public void stop() {
		this.running = false;
		if (currentLayout != null) {

			// stop the current Layout
			if (currentLayout.hasActiveRegion() && !currentLayout.isPaused()) {
				currentLayout.stop(true);
			}
			// destroy the current Layout
			currentLayout.destroy();
			currentLayout = null;
		}

		if (nextLayout != null) {
			// destroy the next Layout
			nextLayout.destroy();
			nextLayout = null;
		}

		schedule.clear();
	}

	@SuppressWarnings("unchecked")
	boolean replaceSchedule(ArrayList<ScheduleItem> newSchedule) {
		AppLog.forTag(tag).debug("Replacing %s Schedule", mode);
		boolean currentStillScheduled;

		synchronized (scheduleLock) {
			// clear the current Schedule entirely
			schedule.clear();

			// copy all items in the new Schedule
			schedule = (ArrayList<ScheduleItem>) newSchedule.clone();

			if (currentLayout == null) {
				// we don't have a current Layout, this is a clean slate
				AppLog.forTag(tag).debug("replaceSchedule: %s. No current Layout, resetting sequence", mode);
				sequenceIndex = -1;
				currentStillScheduled = false;
			} else if (currentLayout.getLayoutId() == 0) {
				// we have the splash screen
				AppLog.forTag(tag).debug("replaceSchedule: %s. Splash Screen active, resetting sequence only", mode);
				currentStillScheduled = true;
				// The splash screen is not a schedule entry, so the sequence restarts from the
				// first item.
				sequenceIndex = -1;
			} else {
				AppLog.forTag(tag).debug("replaceSchedule: %s Current Layout %s", mode, currentLayout.describe());

				// Are we in the new schedule, and do we have enough items to make sense of our index?
				currentStillScheduled = schedule.contains(currentLayout.getLayoutNode());

				// An index of -1 makes the next setNextLayout begin at item 0, because it
				// increments before use.
				if (!currentStillScheduled || schedule.size() < sequenceIndex) {
					AppLog.forTag(tag).warn("replaceSchedule: %s. Current layout no-longer scheduled, or sequence needs resetting: %s", mode, currentLayout.describe());
					sequenceIndex = -1;
				}
			}

			// do we have a next Layout?
			if (nextLayout != null) {
				AppLog.forTag(tag).debug("replaceSchedule: %s. Next Layout %s", mode, nextLayout.describe());

				// The prepared Layout is kept only if it sits in the slot setNextLayout would pick
				// next. For example, index 2 needs at least 4 items and a match at item 3; index
				// -1 needs a match at item 0.
				if (schedule.size() < (sequenceIndex + 2) || !schedule.get(sequenceIndex + 1).equals(nextLayout.getLayoutNode())) {
					AppLog.forTag(tag).debug("replaceSchedule: %s. Destroying next layout that does not match", mode);
					nextLayout.destroy();
					nextLayout = null;
				}
			}

			// Preparation is only requested when there is something to play.
			if (schedule.size() > 0)
				EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));


			AppLog.forTag(tag).debug("replaceSchedule: %s. Current Still Scheduled: [%s]", mode, currentStillScheduled);
			return currentStillScheduled;
		}
	}

	void appendSchedule(ArrayList<ScheduleItem> newItems) {
		schedule.addAll(newItems);
	}

	/**
	 * Takes the item only when the schedule is empty, so a single item serves as a fallback.
	 */
	void addScheduleItem(ScheduleItem item) {
		// only interested in this item if we aren't playing anything
		if (schedule.size() <= 0)
			schedule.add(item);
	}

	ArrayList<ScheduleItem> getSchedule() {
		return schedule;
	}

	boolean hasSchedule() {
		return schedule.size() > 0;
	}

	/**
	 * Returns 0 when nothing is set, the same id the splash screen uses.
	 */
	int getCurrentLayoutId() {
		return (currentLayout == null) ? 0 : currentLayout.getLayoutId();
	}

	int getNextLayoutId() {
		return (nextLayout == null) ? 0 : nextLayout.getLayoutId();
	}

	void updateLayouts(LayoutParams area) {
		if (currentLayout != null)
			currentLayout.setArea(new LayoutParams(area));

		if (nextLayout != null)
			nextLayout.setArea(new LayoutParams(area));
	}

	/**
	 * Promotes the prepared next Layout to current and never waits for preparation. If preparation
	 * is in progress, or no next Layout exists, it posts one retry 500 ms later and returns.
	 * retryQueued keeps at most one retry pending.
	 */
	private void startNextLayout() {
		synchronized (this) {
			if (running) {
				AppLog.forTag(tag).debug("startNextLayout: (interrupt=" + isInterrupt() + "): setting next layout " + settingNextLayout + ", next layout is " + ((nextLayout == null) ? "not " : "") + "already set");

				if (retryQueued) {
					AppLog.forTag(tag).debug("startNextLayout: Retry is queued, don't queue again.");
					return;
				}

				if (settingNextLayout) {
					AppLog.forTag(tag).debug("startNextLayout: setting next layout, queue retry");
					// Schedule a runnable to retry startNextLayout in a little while
					retryQueued = true;
					// new Handler() binds to the calling thread's Looper, so this must run on a
					// thread that has one.
					new Handler().postDelayed(startNextRunnable, 500);
					return;
				}

				// Finally, If there is no next layout set and we aren't in the process of setting the next layout
				if (nextLayout == null) {
					AppLog.forTag(tag).debug("startNextLayout: not setting next layout, will do that and queue retry.");
					retryQueued = true;
					// The retry is posted before setNextLayout runs. A Layout prepared
					// synchronously here is then picked up by that retry.
					new Handler().postDelayed(startNextRunnable, 500);
					// prepare the next layout now
					setNextLayout();
					return;
				}

				AppLog.forTag(tag).debug("startNextLayout: Proceed with starting the next Layout.");
				try {

					if (currentLayout != null) {
						AppLog.forTag(tag).debug("startNextLayout: Stopping current Layout %s ", currentLayout.describe());
						currentLayout.stop(false);
					}

					AppLog.forTag(tag).debug("startNextLayout: Current Layout stopped and cleared");
				} catch (Exception e) {
					AppLog.forTag(tag).error("startNextLayout: Stopping: e = %s", e.getMessage());
				}
				// Cleared even when stopping threw, so the old Layout is never reused.
				currentLayout = null;

				// Try to start the next layout
				try {
					// Do a final check on the Next Layout
					if (nextLayout.isReady()) {
						currentLayout = nextLayout;
						nextLayout = null;

						AppLog.forTag(tag).debug("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");

						// Send a schedule request to prepare the next layout for next time
						EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));

						// Start the layout
						try {
							AppLog.forTag(tag).info("Starting current layout %s", currentLayout.getLayoutId());
							currentLayout.start();

							// Log
							LayoutStateLog.record(isInterrupt(), currentLayout.getLayoutId() + "");
						} catch (Exception e) {
							AppLog.forTag(tag).error("Layout failed to start. e = %s", e.getMessage());

							// A Layout that will not start must not stay recorded as the default Layout.
							if (currentLayout.getLayoutNode().equals(displayManager.defaultLayout)) {
								displayManager.defaultLayout = null;
							}
							throw new LayoutStartException("Layout wont start: " + e.getMessage());
						}

						AppLog.forTag(tag).debug("startNextLayout: Layout started, bringing overlays forward.");

						// Bring any overlays to the top
						try {
							for (Layout overlay : displayManager.overlays) {
								// Resetting each overlay's regions brings the overlays back above
								// the newly started Layout.
								overlay.resetRegions();
							}
						} catch (Exception e) {
							AppLog.forTag(tag).error("startNextLayout: Cannot bring overlays on top: %s", e.getMessage());
						}
					} else {
						nextLayout.destroy();
						nextLayout = null;
						// if we get here then an item was blacklisted and the Layout reduced to nothing
						throw new LayoutChangedException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
					}
				} catch (Exception e) {
					AppLog.forTag(tag).error("startNextLayout: e = %s", e.getMessage());

					// Stopping ok?
					try {
						// currentLayout is null here when the next Layout was not ready. The
						// resulting exception is caught and only logged.
						currentLayout.stop(true);
					} catch (Exception stopException) {
						AppLog.forTag(tag).error("startNextLayout: Unable to stop currentLayout after a partial start.");
					}
					// Currently running Layout is RIP, load the default or display the Splash screen
					// and try again
					currentLayout = null;
					try {
						currentLayout = displayManager.createDefaultLayout();
						currentLayout.start();
						AppLog.forTag(tag).debug("startNextLayout: Current Layout set to Splash Screen.");
					} catch (Exception splashException) {
						AppLog.forTag(tag).error("startNextLayout: Unable to start default or splash - DOA: e = %s", splashException.getMessage());
						// If even the default Layout fails, postSplash runs 2 seconds later and
						// raises a LayoutChangeEvent for id 0 with the default item.
						new Handler().postDelayed(LayoutManager::postSplash, 2000);
					}

					AppLog.forTag(tag).debug("startNextLayout: Prepare next Layout. Interrupt = %s", isInterrupt());
					EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
				}
			} else {
				AppLog.forTag(tag).info("startNextLayout: Not running.");
			}
		}
	}

	private static void postSplash() {
		EventBus.getDefault().post(new LayoutChangeEvent(0, ScheduleItem.createDefault()));
	}

	/**
	 * Advances the sequence and loads the first usable item into nextLayout. A call made while one
	 * is already running returns at once. Locks this first, then scheduleLock. settingNextLayout
	 * is released at the end whether the search succeeds or fails.
	 */
	void setNextLayout() {
		synchronized (this) {
			if (settingNextLayout) {
				// Already setting the next Layout
				return;
			}

			settingNextLayout = true;

			// If there is a next Layout set, that isn't the one we've selected
			// then remove it, and lets load a new one.
			try {
				if (nextLayout != null) {
					AppLog.forTag(tag).info("Next Layout already set, destroying it. interrupt: %s", isInterrupt());
					// Any previously prepared Layout is discarded before a new one is chosen.
					nextLayout.destroy();
					nextLayout = null;
				}
			} catch (Exception e) {
				ErrorLogger.queue(new LogMessage(getContext(), tag, "setNextLayout: Existing next Layout can't be cleared, e = " + e.getMessage()));
			}

			try {
				synchronized (scheduleLock) {
					// A current Layout with zero duration sends the sequence back so the increment
					// below lands on item 0.
					if (currentLayout != null && currentLayout.getDuration() == 0) {
						// A current Layout with a duration of 0 resets the sequence
						sequenceIndex = -1;
					}

					// Try and find the next scheduled item
					sequenceIndex++;

					// if we have nothing in our schedule, then obviously we wont be able to do anything
					if (schedule.size() == 0) {
						throw new EmptyScheduleException();
					}

					// Otherwise we are safe to continue and at least try and find the next Layout
					int numberChecked = 0;
					int numberToCheck = schedule.size();
					// Walks the schedule in a circle starting at sequenceIndex. Items that fail
					// isReady are marked invalid and skipped. Items that throw while loading are
					// removed from the schedule. Blacklisted items are skipped. After as many
					// attempts as there were items at the start, the search gives up.
					while (true) {
						// Do we need to loop back to the beginning?
						if (sequenceIndex >= schedule.size())
							sequenceIndex = 0;

						// Get the item out of the schedule
						ScheduleItem scheduleItem = schedule.get(sequenceIndex);

						// See if the item in our schedule has been blacklisted, if so, we need to move on
						if (scheduleItem.isBlacklisted()) {
							sequenceIndex++;
							if (++numberChecked >= numberToCheck)
								throw new Exception("Schedule Invalid");
							continue;
						}

						// Create a Layout from the schedule item
						try {
							Layout pendingNextLayout = new Layout(player, displayManager.getDisplaySize(), scheduleItem, container);

							// enumerate all Layout Media and Media Options
							pendingNextLayout.load();

							// Ensure that none of the media items are blacklisted
							if (pendingNextLayout.isReady()) {
								// Set the Next Layout so that we can start it next time
								nextLayout = pendingNextLayout;

								// Set the schedule items blacklist attribute to false
								scheduleItem.setValid(true);

								break;
							} else {
								// add to the blacklist
								scheduleItem.setValid(false);

								// destroy the layout
								pendingNextLayout.destroy();

								// Move on to the next option in our schedule
								sequenceIndex++;
							}
						} catch (Exception ex) {
							// Item failed to load - remove it.
							schedule.remove(scheduleItem);
						}

						// Check to see if we have tried them all
						numberChecked++;

						// Removed items were tried too, so the count is held against the size at the
						// start.
						if (numberChecked >= numberToCheck) {
							throw new Exception("Schedule Invalid");
						}
					}
				}
			} catch (Exception e) {
				// Report different logs if we are interrupt and have an empty schedule
				if (e instanceof EmptyScheduleException) {
					ErrorLogger.queue(new LogMessage(getContext(), LogMessage.INFO, tag, "setNextLayout: Empty " + ((isInterrupt()) ? "interrupt " : "normal ") + "schedule. "));
				} else {
					// Cant set the next Layout
					ErrorLogger.queue(new LogMessage(getContext(), tag, "setNextLayout: Cannot set the next Layout from the Schedule. " + e.getMessage()));
				}

				// Fall back to the splash screen
				if (isInterrupt()) {
					// If we are an interrupt region we should try and clear out the layout entirely
					EventBus.getDefault().post(new InterruptEndEvent(true));
				} else {
					// Regular Layout error
					try {
						nextLayout = displayManager.createDefaultLayout();
					} catch (Exception defaultLayoutException) {
						ErrorLogger.queue(new LogMessage(getContext(), tag, "setNextLayout: Unable to prepare next layout and unable to show splash screen. " + defaultLayoutException.getMessage()));
					}
				}
			}

			// Release the boolean flag so we can do another one.
			settingNextLayout = false;
		}
	}

	/**
	 * Retries the start next layout call.
	 */
	private void retryStartNextLayout() {
		try {
			// Cleared before the call so startNextLayout can queue another retry if the next
			// Layout is still not ready.
			retryQueued = false;
			startNextLayout();
		} catch (NullPointerException e) {
			Log.e("Runnable", "Unable to startNextLayout");
		}
	}


	Runnable startNextFromOutsideRunnable = this::startNextLayoutFromOutside;

	private void startNextLayoutFromOutside() {
		try {
			AppLog.forTag(tag).debug("startNextLayout from outside. interrupt=%s", isInterrupt());
			startNextLayout();
		} catch (NullPointerException e) {
			Log.e("Runnable", "Unable to startNextLayout");
		}
	}

	void stopLayout(boolean doNotAnimate) {
		if (currentLayout != null) {
			AppLog.forTag(tag).info("stopLayout: %s, doNotAnimate: %s", currentLayout.describe(), doNotAnimate);
			currentLayout.stop(doNotAnimate);

			// Log
			LayoutStateLog.record(isInterrupt(), currentLayout.getLayoutId() + " stopped");
		}
	}

	void pauseLayout() {
		// Relatively simple here, as we have a current playing layout just pause it
		if (currentLayout != null) {
			AppLog.forTag(tag).info("pauseLayout: %s", currentLayout.describe());

			// Log
			LayoutStateLog.record(isInterrupt(), currentLayout.getLayoutId() + " paused");

			currentLayout.pause();
		}
	}

	void setPausePending() {
		if (currentLayout != null) {
			// Log
			LayoutStateLog.record(isInterrupt(), currentLayout.getLayoutId() + " pause pending");

			// Set reporting
			currentLayout.setReporting(true);
		}
	}

	void resumeLayout() {
		// Relatively simple here, as we have a current playing layout just resume it
		if (currentLayout != null) {
			// Log
			LayoutStateLog.record(isInterrupt(), currentLayout.getLayoutId() + " resumed");

			currentLayout.resume();
		}
	}

	boolean isLayoutRunning() {
		return currentLayout != null && currentLayout.hasActiveRegion();
	}

	boolean isLayoutPaused() {
		return currentLayout != null && currentLayout.isPaused();
	}

	boolean isLayoutActive() {
		return currentLayout != null && currentLayout.hasActiveRegion() && !currentLayout.isPaused();
	}

	void sendLayoutStatus() {
		if (mode.equals("interrupt")) {
			EventBus.getDefault().post(new InterruptNowEvent());
		} else {
			// Do we have a next Layout or not (splash screen when on)
			if (nextLayout != null && !Strings.isNullOrEmpty(nextLayout.getLayoutNode().layoutFile)) {
				// Start time on the adjusted clock: uptime plus PlayerClock.getClockOffset().
				long startTime = SystemClock.uptimeMillis() + PlayerClock.getClockOffset();
				EventBus.getDefault().post(new NextLayoutStatusEvent(nextLayout.getLayoutNode().layoutFile, nextLayout.getDuration(), nextLayout.getLayoutId(), startTime));
				EventBus.getDefault().post(new LayoutStartNextEvent(true, startTime));
			} else {
				EventBus.getDefault().post(new LayoutStartNextEvent());
			}
		}
	}

	void removeLayoutById(int layoutId) {
		// Test the next Layout
		if (nextLayout != null && nextLayout.getLayoutId() == layoutId) {
			// Kill the nextLayout
			nextLayout.destroy();
			nextLayout = null;

			// Request the next layout again
			EventBus.getDefault().post(new PrepareNextLayoutEvent(mode.equals("interrupt")));
		}

		// Does it match the current Layout?
		if (currentLayout != null && currentLayout.getLayoutId() == layoutId) {
			// Is this Layout paused
			if (isLayoutPaused()) {
				// Kill it
				currentLayout.destroy();
				currentLayout = null;
			} else {
				// Send the current Layout status
				sendLayoutStatus();
			}
		}
	}

	void refreshNextLayout() {
		if (nextLayout != null) {
			nextLayout.expire();
		}
	}

	/**
	 * The prepared next Layout is kept only when it matches the first schedule item. Otherwise it
	 * is destroyed and preparation is requested again.
	 */
	void setNextSequenceToStart() {
		// This will cause the next loaded Layout to be the first in the schedule
		// presumably rather than the one we have already prepared and is sitting in our nextLayout
		// setNextLayout increments before use: with nothing queued, -1 prepares item 0.
		sequenceIndex = (nextLayout == null) ? -1 : 0;

		if (getSchedule().size() <= 0) {
			AppLog.forTag(tag).error("setNextSequenceToStart: empty schedule");
		} else if (nextLayout != null && !nextLayout.getLayoutNode().equals(getSchedule().get(0))) {
			AppLog.forTag(tag).debug("setNextSequenceToStart: queued up nextLayout isn't right, preparing again.");

			// remove the queued up Layout and force a reload (which'll take us back to the beginning)
			nextLayout.destroy();
			nextLayout = null;
			// setNextLayout increments before use, so -1 prepares item 0.
			sequenceIndex = -1;

			// reschedule
			EventBus.getDefault().post(new PrepareNextLayoutEvent(isInterrupt()));
		} else {
			AppLog.forTag(tag).debug("setNextSequenceToStart: using queued up next Layout");
		}
	}

	void jumpToSequence(String layoutFile, int layoutId, int campaignId, long yieldUntil) {
		int index;
		if ((index = findScheduleIndex(layoutFile, layoutId, campaignId)) == -1) {
			return;
		}

		// Do we have a nextLayout queued up that will blow our sequence up?
		if (nextLayout != null) {
			nextLayout.destroy();
			nextLayout = null;
		}

		// Set the sequence (the next Layout that gets created will be the correct one)
		sequenceIndex = index - 1;

		// Prepare the Layout
		EventBus.getDefault().post(new PrepareNextLayoutEvent(mode.equals("interrupt")));
		EventBus.getDefault().post(new LayoutStartNextEvent(true, yieldUntil));
	}

	// --------
	// Events from the bus
	// --------

	/**
	 * Sync SubWidget Start
	 *
	 * @param startEvent the sync sub widget start event
	 */
	public void onSyncSubWidgetStart(SyncSubWidgetStartEvent startEvent) {
		// Pass the Regions
		if (currentLayout.getDuration() == startEvent.getDuration() && currentLayout.getLayoutId() == startEvent.getLayoutId()) {
			if (!currentLayout.isExpired())
				currentLayout.expire();

			currentLayout.setRegionTime(startEvent.getRegionId(), startEvent.getWidgetId(), startEvent.getStartTime());
		} else {
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.INFO, "onEventBackgroundThread - SyncSubWidgetStart", "Message for Layout not currently running: " + startEvent.getLayoutId()));
		}
	}

	/**
	 * Returns the index of the first item matching file, id and campaign. If none matches, it logs
	 * and returns -1.
	 */
	private int findScheduleIndex(String layoutFile, int layoutId, int campaignId) {
		// Go through the schedule and find something that matches on all 3 spec points ...
		// remember which index it was at
		int index = 0;
		boolean found = false;
		for (ScheduleItem scheduleItem : schedule) {
			if (scheduleItem.layoutFile.equals(layoutFile) && scheduleItem.layoutId == layoutId && scheduleItem.campaignId == campaignId) {
				found = true;
				break;
			}
			index++;
		}

		if (!found) {
			// The layout isn't in the schedule!
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.INFO, tag, "findSequenceForEvent: Message for event not in Schedule: " + layoutId));
		}

		return found ? index : -1;
	}
}
