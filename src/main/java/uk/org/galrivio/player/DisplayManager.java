package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import okhttp3.Request;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormat;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.CommandTask;
import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.device.NetworkState;
import uk.org.galrivio.events.ClearLayoutActionsEvent;
import uk.org.galrivio.events.CommandActionEvent;
import uk.org.galrivio.events.ExternalScreenShotEvent;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.events.HeartBeatInterlockEvent;
import uk.org.galrivio.events.InfoScreenScrapeEvent;
import uk.org.galrivio.events.InstallEvent;
import uk.org.galrivio.events.InterruptEndEvent;
import uk.org.galrivio.events.InterruptManageEvent;
import uk.org.galrivio.events.InterruptNowEvent;
import uk.org.galrivio.events.InterruptPendingPauseEvent;
import uk.org.galrivio.events.LayoutChangeAction;
import uk.org.galrivio.events.LayoutDurationEvent;
import uk.org.galrivio.events.LayoutEndEvent;
import uk.org.galrivio.events.LayoutExpiredEvent;
import uk.org.galrivio.events.LayoutRemoveEvent;
import uk.org.galrivio.events.LayoutStartNextEvent;
import uk.org.galrivio.events.LayoutStopEvent;
import uk.org.galrivio.events.LicenceCheckEvent;
import uk.org.galrivio.events.MediaStatEvent;
import uk.org.galrivio.events.NextScheduleCheckEvent;
import uk.org.galrivio.events.OverlayEndEvent;
import uk.org.galrivio.events.OverlayManageEvent;
import uk.org.galrivio.events.OverlayStartEvent;
import uk.org.galrivio.events.PrepareNextLayoutEvent;
import uk.org.galrivio.events.ResolutionChangeEvent;
import uk.org.galrivio.events.RunActionsNowEvent;
import uk.org.galrivio.events.ScheduleChangeNotifyEvent;
import uk.org.galrivio.events.ScheduleDefaultChangeNotifyEvent;
import uk.org.galrivio.events.ScheduleUpdateEvent;
import uk.org.galrivio.events.ScreenShotIntervalChangeEvent;
import uk.org.galrivio.events.ScreenShotRequestEvent;
import uk.org.galrivio.events.SendStatsEvent;
import uk.org.galrivio.events.SequenceJumpEvent;
import uk.org.galrivio.events.StartXmdsServiceEvent;
import uk.org.galrivio.events.StatusChangeEvent;
import uk.org.galrivio.events.SubmitQueueEvent;
import uk.org.galrivio.events.SyncSubWidgetStartEvent;
import uk.org.galrivio.events.XmdsScheduleEvent;
import uk.org.galrivio.events.XmrReconfigureEvent;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.log.SubmitLogTask;
import uk.org.galrivio.log.SubmitStatsTask;
import uk.org.galrivio.network.XmdsConnection;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.workaround.WebServer;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.LicenceCheck;
import uk.org.galrivio.xmds.ScreenShotTask;
import uk.org.galrivio.xmds.StatusValueTask;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsState;
import uk.org.galrivio.xmr.XmrActivityInterface;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberInterface;
import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * Manages the displaying of media from the schedule of layouts, including overlays
 */
public class DisplayManager {
	private final String tag = "XFA:DisplayManager";
	/**
	 * Held while the normal and interrupt schedules are replaced and while interrupts are
	 * assessed. The interrupt manager therefore never works on a half-replaced schedule.
	 */
	private final Object scheduleLock = new Object();
	/**
	 * Held while a layout change action is added, so a replace-mode clear and its add happen
	 * together.
	 */
	private final Object actionLock = new Object();

	protected Player player;

	protected LayoutManager normalLayouts;
	protected LayoutManager interruptLayouts;

	private boolean running = false;
	private boolean scheduleUpdating = false;
	protected InterruptManager interruptManager;
	protected ReportManager reportManager;
	protected ArrayList<LayoutChangeAction> actions = new ArrayList<>();

	private final AbsoluteLayout mainLayout;

	private boolean xmrBound = false;

	/**
	 * This stays null until start measures the display. ResolutionChangeEvent may replace it with
	 * a reduced area.
	 */
	private LayoutParams dimensions = null;

	// A list of overlay schedule items that should be running.
	protected ArrayList<ScheduleItem> scheduledOverlays = new ArrayList<>();

	// A default layout to use as a fall back when there are no scheduled layouts.
	protected ScheduleItem defaultLayout;

	// A list of the overlay layouts currently in the view hierarchy
	protected CopyOnWriteArrayList<Layout> overlays = new CopyOnWriteArrayList<>();

	//Sync Manager
	private SyncManager syncManager;
	public String scheduleHash = "";

	//Web Server
	private WebServer webServer;

	// Last HeartBeat Data
	public LocalDateTime lastHeartBeat = null;

	// The next schedule check date from the last heart beat.
	public LocalDateTime nextScheduleCheck = null;

	// Status Dispatcher
	protected StatusDispatcher statusDispatcher;

	public DisplayManager(Player player) {
		this.player = player;

		// Set up our layout container based on the players layout view
		this.mainLayout = this.player.findViewById(R.id.main_layout);

		// Start with the next schedule check set to now.
		nextScheduleCheck = LocalDateTime.now();

		// Set up normal and interrupt layouts
		normalLayouts = new LayoutManager(this.player, this, this.mainLayout, "normal");
		// Both managers draw into the same main container that overlays use.
		interruptLayouts = new LayoutManager(this.player, this, this.mainLayout, "interrupt");

		// Asset files
		copyAssets();
	}

	private Context getContext() {
		return player.getApplicationContext();
	}

	/**
	 * Start the Display Manager running
	 */
	public void start() {
		AppLog.forTag(tag).debug("start");

		// purge the dimensions
		dimensions = null;

		// Start should only start if we're not running already.
		if (!running) {
			// Set the running flag
			running = true;

			// Run the display dimensions
			LayoutParams dim = computeDisplaySize(true);
			// These static sizes come from the forced full measurement, not from any reduced
			// square area.
			DisplayInfo.screenWidth = dim.getWidth();
			DisplayInfo.screenHeight = dim.getHeight();
			setDimensions(dim);

			// stop nulls these managers, so each start after a stop builds new instances.
			if (statusDispatcher == null)
				statusDispatcher = new StatusDispatcher(getContext());

			statusDispatcher.start();

			if (syncManager == null)
				syncManager = new SyncManager(getContext());

			syncManager.start();

			// Set up the interrupt Manager
			if (interruptManager == null)
				interruptManager = new InterruptManager(getContext(), interruptLayouts);

			interruptManager.start();

			// The report manager is not started here; its report() runs once from the 15 second
			// runnable below.
			if (reportManager == null)
				reportManager = new ReportManager(getContext());

			// Report the status after 15 seconds
			// A Handler built without a Looper binds to the calling thread's looper, so start must
			// run on a thread that has one.
			Handler h = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					reportStatus();
				}
			};
			// If stop runs within these 15 seconds, reportStatus sees running false and skips the
			// report.
			h.postDelayed(r, 15000);

			// Start our local web server
			startWebServer();

			// register for EventBus
			EventBus.getDefault().register(this);

			// start the normal manager
			normalLayouts.start();

			// start the interrupt manager
			interruptLayouts.start();

			// add the default schedule item
			normalLayouts.addScheduleItem(ScheduleItem.createDefault());

			// start the screen shot alarm receiver
			if (XmdsConfig.getScreenShotInterval() > 0)
				ScreenShotReceiver.schedule(getContext());

			// Start the first layout
			h = new Handler();
			// Posting instead of calling lets start finish first. The default schedule item added
			// above gives the first start-next something to play.
			h.post(normalLayouts.startNextFromOutsideRunnable);
		}

		// Request the schedule after a short delay
		// This runs on every call, even when already running, so a repeated start requests the
		// schedule and reconfigures XMR again.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			public void run() {
				requestScheduleEvents();
			}
		};
		// After 2.5 seconds; requestScheduleEvents does nothing if a stop has happened in the
		// meantime.
		h.postDelayed(r, 2500);

		// Fire an XMR reconfigure event
		EventBus.getDefault().post(new XmrReconfigureEvent());

		AppLog.forTag(tag).debug("started");
	}

	/**
	 * Report the current status
	 */
	private void reportStatus() {
		if (isRunning()) {
			reportManager.report();
		}
	}

	/**
	 * Requests the next schedule
	 */
	private void requestScheduleEvents() {
		if (isRunning()) {
			// Request the first schedule
			EventBus.getDefault().post(new ScheduleUpdateEvent());
			// Start the XMDS service
			EventBus.getDefault().post(new StartXmdsServiceEvent());
		}
	}

	/**
	 * Stop the DisplayManager
	 */
	public void stop() {
		AppLog.forTag(this.tag).debug("stop: running is %s", running);
		try {
			if (this.running) {
				// The XMR unbind and web server stop run on AsyncTask's shared executor and may
				// finish after stop returns.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						stopXmr();
						stopWebServer();
					}
				});

				// Unregistered before the managers below are nulled, so no new events reach
				// handlers that use them.
				EventBus.getDefault().unregister(this);

				if (statusDispatcher != null) {
					statusDispatcher.stop();
					statusDispatcher = null;
				}

				if (syncManager != null) {
					syncManager.stop();
					syncManager = null;
				}

				if (interruptManager != null) {
					interruptManager.stop();
					interruptManager = null;
				}

				if (reportManager != null) {
					reportManager.stop();
					reportManager = null;
				}

				// Cleared before the layouts stop, so handlers that check running ignore events
				// arriving during teardown.
				this.running = false;

				// Stop all layouts in all layout managers
				normalLayouts.stop();
				interruptLayouts.stop();

				// Overlays are stopped and destroyed here directly, not through OverlayEndEvent,
				// because EventBus delivery to this object was cancelled above.
				if (overlays != null) {
					for (Layout overlay : overlays) {
						overlay.stop(true);
						overlay.destroy();
					}

					overlays.clear();
				}

				mainLayout.removeAllViews();
			}

			// Clear schedule and actions.
			if (scheduledOverlays != null)
				scheduledOverlays.clear();

			// This runs even when not running, so stop always drops the queued actions and planned
			// overlays.
			if (actions != null)
				actions.clear();
		} catch (Exception e) {
			// An exception above skips every later step and is only logged at debug level.
			AppLog.forTag(tag).debug("stop: " + e.getMessage());
		}
		AppLog.forTag(tag).debug("stopped");
	}

	/**
	 * Builds an instance of a default layout.
	 * <p>
	 * Uses the default layout if there is one, otherwise the splash screen.
	 * Does not start the layout.
	 *
	 * @throws Exception
	 */
	Layout createDefaultLayout() throws Exception {
		Layout layout;
		if (defaultLayout != null) {
			// There was a default layout specified
			try {
				// try to create the layout from the layout schedule item
				layout = new Layout(player, getDisplaySize(), defaultLayout, mainLayout);
				layout.load();
				// A layout that loads but is not ready is treated like a load failure, so it
				// reaches the same splash fallback.
				if (!layout.isReady()) {
					throw new Exception("canRun Test");
				}
			} catch (Exception e) {
				// Log the error
				ErrorLogger.queue(new LogMessage(getContext(), LogMessage.AUDIT,
						tag, "Default Layout failed: " + e.getMessage()));
				// Revert to the splash screen
				layout = Layout.create(player, getDisplaySize(), mainLayout);
			}
		} else {
			// No default layout specified, display the splash screen.
			layout = Layout.create(player, getDisplaySize(), mainLayout);
		}
		return layout;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Copy asset files into the Library
	 */
	private void copyAssets() {
		PlayerReporter pr = PlayerReporter.getInstance(player);
		pr.copyAsset(player, "0.xlf");
		pr.copyAsset(player, "logo.png");
		pr.copyAsset(player, "splash.png");

		pr.copyAsset(player, "legacy_jquery-cycle.min.js");
		pr.copyAsset(player, "legacy_jquery.fittext.js");
		pr.copyAsset(player, "legacy_jquery.marquee.js");
		pr.copyAsset(player, "legacy_jquery.min.js");
		pr.copyAsset(player, "legacy_xibo-text-render.js");
	}

	/**
	 * Reassess the schedule, unless an update is already running
	 */
	private void refreshSchedule() {
		updateSchedule(false);
	}

	/**
	 * Update the Schedule through the schedule manager
	 * if not already running, else log a message.
	 */
	private void updateSchedule(boolean updateAction) {
		// A forced update (updateAction true) skips this guard and can run while another update is
		// still in progress.
		if (scheduleUpdating && !updateAction) {
			AppLog.forTag(tag).info("updateSchedule: Schedule Update already running.");
			return;
		}

		scheduleUpdating = true;

		// Get current Schedule
		ScheduleManager sm = new ScheduleManager(getContext());

		// Pass the current schedules, scheduled overlays and actions for assessment
		sm.assessSchedule(normalLayouts.getSchedule(), scheduledOverlays, actions, normalLayouts.getCurrentLayoutId(), interruptLayouts.getSchedule());

		scheduleUpdating = false;
	}

	/**
	 * Returns a copy of the display size, computing it if it hasn't been computed yet.
	 */
	@SuppressLint("NewApi")
	public LayoutParams getDisplaySize() {
		return computeDisplaySize(false);
	}

	/**
	 * force : when true we retest the screen size, rather than returning
	 * the original value recorded.
	 */
	@SuppressLint("NewApi")
	public LayoutParams computeDisplaySize(boolean force) {
		// Check to see if we've computed the dimension previously.
		LayoutParams d = this.dimensions;
		// Callers get a copy, so mutating the result never changes the stored value. Only
		// setDimensions writes the stored value; a forced measure does not.
		if (d != null && !force) {
			// Return a clone of the LayoutParams, so we don't make changes to the original.
			return new LayoutParams(d);
		}

		LayoutParams layout;

		try {
			// Is there a manual override for the display size
			if (!Strings.isNullOrEmpty(XmdsConfig.getDisplayDimensions())) {
				// The override is read as left,top,width,height, matching the (0, 0, width,
				// height) order used below, e.g. "0,0,1920,1080". Parts after the fourth are
				// ignored. Fewer parts or a non-numeric part falls through to the getSize
				// fallback.
				String[] parts = XmdsConfig.getDisplayDimensions().split(",");

				if (parts.length < 4)
					throw new Exception("Incorrect Dimensions string");

				layout = new LayoutParams(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				WindowManager wm = this.player.getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point point = new Point();
				display.getRealSize(point);
				layout = new LayoutParams(0, 0, point.x, point.y);
			} else {
				WindowManager wm = this.player.getWindowManager();
				Display display = wm.getDefaultDisplay();
				// Below API 17 the raw size is read through reflection. If these methods are
				// absent, the exception lands in the fallback below.
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				int realW = (Integer) mGetRawW.invoke(display);
				int realH = (Integer) mGetRawH.invoke(display);
				layout = new LayoutParams(0, 0, realW, realH);
			}
		} catch (Exception ignored) {
			// Backup method
			WindowManager wm = this.player.getWindowManager();
			Display display = wm.getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			layout = new LayoutParams(0, 0, point.x, point.y);
		}

		return layout;
	}

	/**
	 * Store display dimensions
	 */
	private void setDimensions(LayoutParams dim) {
		this.dimensions = dim;
	}

	/**
	 * A schedule update has been requested
	 */
	public void onEventBackgroundThread(ScheduleUpdateEvent event) {
		updateSchedule(event.isForced());
	}

	/**
	 * The screen shot interval has changed
	 *
	 * @param ev The event object.
	 */
	public void onEventBackgroundThread(ScreenShotIntervalChangeEvent ev) {
		if (XmdsConfig.getScreenShotInterval() == 0) {
			// No interval, cancel the screen shot alarm
			ScreenShotReceiver.cancel(getContext());
		} else {
			// Interval set, schedule the screen shot alarm
			ScreenShotReceiver.schedule(getContext());
		}
	}

	/**
	 * Take a screen shot
	 *
	 * @param e
	 */
	public void onEventMainThread(ScreenShotRequestEvent e) {
		// On the UI thread, capture an image of what is on screen
		XmdsConfig.load(getContext());

		// The config is reloaded just before, so the method checks use the latest settings. Any
		// path except the in-process draw captures outside this view.
		if (XmdsState.isPhpScreenshotSupported()) {
			// Take a screenshot using a broadcast to the platform
			final String path = Environment.getExternalStorageDirectory().getPath() +
					File.separator +
					"screen.jpg";

			Intent i = new Intent();
			i.setAction("php.intent.action.TAKE_SCREENSHOT");
			i.putExtra("filePath", path);
			player.sendBroadcast(i);

			// There is no completion signal from the external capture. After 10 seconds the file
			// is taken as written and handed to ExternalScreenShotEvent.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getDefault().post(new ExternalScreenShotEvent(path));
				}
			}, 10000);
		} else {
			// "screencap" is compared ignoring case. Any other non-empty value is used as a
			// broadcast action, and nothing here collects its result.
			if (!Strings.isNullOrEmpty(XmdsConfig.getScreenShotMethod()) && XmdsConfig.getScreenShotMethod().equalsIgnoreCase("screencap")) {
				// Take a screenshot using screencap
				final String path = Environment.getExternalStorageDirectory().getPath() +
						File.separator +
						"screen.jpg";
				String cmd = "/system/bin/screencap -p " + path;
				ErrorLogger.queue(new CommandTask(getContext(), cmd));

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new ExternalScreenShotEvent(path));
					}
				}, 10000);
			} else if (!Strings.isNullOrEmpty(XmdsConfig.getScreenShotMethod())) {
				// Take a screenshot using a broadcast
				Intent intent = new Intent();
				intent.setAction(XmdsConfig.getScreenShotMethod());
				player.sendBroadcast(intent);
			} else {
				// Take a screenshot using the android API
				View v = player.findViewById(android.R.id.content).getRootView();
				// View.draw renders only the view hierarchy, not SurfaceView content. A root view
				// with zero width or height makes createBitmap throw.
				Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				v.draw(c);

				// Put the xmds command in the queue to store
				ErrorLogger.queue(new ScreenShotTask(getContext(), b));
			}
		}
	}

	/**
	 * The display settings have changed
	 *
	 * @param event The event object, giving the square size percentage and its position.
	 */
	public void onEventMainThread(ResolutionChangeEvent event) {
		// Recalculate dimensions and reset the main view.
		LayoutParams dm = computeDisplaySize(true);

		// A square size of 100 or more leaves the full measured display untouched.
		if (event.getSquareSize() < 100) {
			int originalWidth = dm.width;
			int originalHeight = dm.height;

			// Calculate the container size based on the square size percentage
			dm.width = (dm.width / 100) * event.getSquareSize();
			dm.height = (dm.height / 100) * event.getSquareSize();

			// We might need to shift our position to keep it in the right place
			if (event.getPosition().endsWith("-right"))
				dm.left = originalWidth - dm.width;

			if (event.getPosition().startsWith("bottom-"))
				dm.top = originalHeight - dm.height;
		}

		// This is stored before the layouts are resized. Overlays and default layouts built later
		// then get the reduced area through getDisplaySize.
		setDimensions(dm);

		normalLayouts.updateLayouts(dm);
	}

	/**
	 * Save a screenshot captured outside of this view
	 *
	 * @param external
	 */
	public void onEventAsync(ExternalScreenShotEvent external) {
		// A screenshot event with an empty path is logged and dropped.
		if (Strings.isNullOrEmpty(external.getPath())) {
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "External ScreenShot Event without Path"));
			return;
		}

		try {
			Bitmap b = external.getBitmap();

			// Put the xmds command in the queue to store
			ErrorLogger.queue(new ScreenShotTask(getContext(), b));
		} catch (final Exception e) {
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "Failed to capture external screenshot: " + e.getMessage()));
		}
	}

	/**
	 * Send the contents of the info screen
	 *
	 * @param event
	 */
	public void onEventAsync(InfoScreenScrapeEvent event) {
		try {
			if (player.statusDialog != null) {
				ErrorLogger.queue(new StatusValueTask(getContext(), "statusDialog", player.statusDialog.getStatusText()));
			}
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.AUDIT, tag, "Unable to scrape info screen. " + e.getMessage()));
		}
	}

	/**
	 * Prepare the next layout on the normal or interrupt layout manager
	 */
	public void onEventAsync(PrepareNextLayoutEvent e) {
		try {
			// false : normal layout
			// true : interrupt layout
			if (e.isInterrupt())
				interruptLayouts.setNextLayout();
			else
				normalLayouts.setNextLayout();
		} catch (NullPointerException npe) {
			Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
		}
	}

	/**
	 * Start the next normal layout on the UI Thread.
	 */
	public void onEventMainThread(LayoutStartNextEvent e) {
		// If interrupts are running, we won't apply a next layout event
		try {
			// A normal start-next is dropped while an interrupt is active or the normal layout is
			// paused. The normal layout resumes through InterruptEndEvent instead.
			if (interruptLayouts.isLayoutActive() || normalLayouts.isLayoutPaused()) {
				AppLog.forTag(tag).error("LayoutStartNextEvent: Interrupt Layouts are running or Normal Layouts are paused, we shouldn't have a startNext for Normal Layouts.");
			} else {
				if (e.isYield()) {
					AppLog.forTag(tag).debug("LayoutStartNextEvent: Yielding until %s", e.getYieldUntil());

					// Start the next layout at the requested time
					Handler handler = new Handler();
					// postAtTime reads getYieldUntil in the SystemClock.uptimeMillis time base,
					// and a time already passed runs at once.
					handler.postAtTime(normalLayouts.startNextFromOutsideRunnable, e.getYieldUntil());
				} else {
					AppLog.forTag(tag).debug("LayoutStartNextEvent: call normal layout startNextLayout");
					Handler handler = new Handler();
					handler.post(normalLayouts.startNextFromOutsideRunnable);
				}
			}
		} catch (Exception ex) {
			AppLog.forTag(tag).error("LayoutStartNextEvent: " + ex.getMessage());
		}

		// check the heart beat is still running
		EventBus.getDefault().post(new HeartBeatInterlockEvent());
	}

	/**
	 * Stop the layout immediately
	 */
	public void onEventMainThread(LayoutStopEvent e) {
		// A deferred stop passes false to stopLayout; an immediate stop passes true.
		try {
			// false : normal layout
			// true : interrupt layout
			if (e.isInterrupt())
				interruptLayouts.stopLayout(!e.isDeferred());
			else
				normalLayouts.stopLayout(!e.isDeferred());
		} catch (NullPointerException npe) {
			AppLog.forTag(tag).error("onEventMainThread: Unable to Stop Layout, npe");
		}
	}

	/**
	 * A new schedule has been received; apply it to the layout managers and
	 * stop anything that is no longer scheduled.
	 */
	public void onEventBackgroundThread(ScheduleChangeNotifyEvent e) {
		AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent");

		// Take a copy of the schedule hash
		scheduleHash = e.scheduleHash;

		try {
			// Lock the schedule while we rearrange it.
			synchronized (scheduleLock) {
				// Replace the normal schedule
				boolean normalResult = normalLayouts.replaceSchedule(e.normalSchedule);
				ArrayList<ScheduleItem> interruptItems = e.interruptSchedule;

				if (XmdsConfig.isSyncEnabled()) {
					ArrayList<String> syncFiles = new ArrayList<>();

					for (ScheduleItem layout : normalLayouts.getSchedule()) {
						// Each non-empty sync file is listed once, taken from the normal schedule
						// as just replaced.
						if (!Strings.isNullOrEmpty(layout.syncFile) && !syncFiles.contains(layout.syncFile))
							syncFiles.add(layout.syncFile);
					}

					// Pass off files to sync manager
					syncManager.setRequiredFiles(syncFiles);

					// While a sync is pending, no interrupt layout can play on its own. The
					// interrupt items join the normal schedule, and the interrupt list is emptied.
					if (syncManager.isSyncPending()) {
						// While a sync is pending the interrupt items are added to the normal schedule
						if (interruptItems.size() > 0) {
							normalLayouts.appendSchedule(interruptItems);
						}

						interruptItems = new ArrayList<>();
					}
				}

				// If we are playing any actions, then we cannot use the scheduled interrupts.
				if (!actions.isEmpty()) {
					AppLog.forTag(tag).debug("Interrupts and Layout Change actions are active at the same time. Removing interrupts.");

					interruptItems = new ArrayList<>();
				}

				// Going by the log below, a true result means the layout playing now is still in
				// the new schedule.
				boolean interruptResult = interruptLayouts.replaceSchedule(interruptItems);

				// The interrupt manager gets the same list, which may have been emptied above by a
				// pending sync or active actions.
				interruptManager.updateCurrentSchedule(interruptItems);

				// Keep track of the overlays we have planned to run
				scheduledOverlays.clear();
				// ArrayList.clone is a shallow copy: the list is our own, but the ScheduleItem
				// objects are shared with the event. Overlay matching and canRun flags therefore
				// act on those same items.
				scheduledOverlays = (ArrayList<ScheduleItem>) e.overlaySchedule.clone();

				// The new schedules are stored even when stopped, so a later start plays from
				// them. Only the reactions below are skipped.
				if (!running) {
					AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: display manager not running.");
					return;
				}

				// Re-run overlays to get the latest status
				if (!interruptLayouts.isLayoutActive())
					EventBus.getDefault().post(new OverlayManageEvent());

				// When both results are true nothing on screen changes; overlays were still
				// re-managed above.
				if (normalResult && interruptResult) {
					AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
					return;
				}

				if (interruptLayouts.isLayoutActive()) {
					AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: We are playing interrupts.");

					if (!normalResult) {
						AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule, interrupt showing, remove in background.");
						EventBus.getDefault().post(new LayoutStopEvent(false, false));
					}

					if (!interruptResult) {
						AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: current layout is no longer in the schedule. Removing it.");
						EventBus.getDefault().post(new InterruptEndEvent(true));
					}
				} else {
					AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: We are playing normal layouts.");

					// A start-next replaces the normal layout directly rather than stopping it, so
					// the screen is not left empty.
					if (!normalResult) {
						AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");
						EventBus.getDefault().post(new LayoutStartNextEvent());
					}

					if (!interruptResult) {
						AppLog.forTag(tag).debug("ScheduleChangeNotifyEvent: current interrupt layout is no longer in the schedule. Removing it.");
						EventBus.getDefault().post(new LayoutStopEvent(true, false));
					}
				}
			}
		} catch (Exception e1) {
			AppLog.forTag(tag).error("ScheduleChangeNotifyEvent: e = %s", e1.getMessage());
		}
	}

	/**
	 * Receive notification of changes in the default layout
	 *
	 * @param e The event object.
	 */
	public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent e) {
		// A null default layout makes createDefaultLayout fall back to the splash screen.
		try {
			defaultLayout = e.defaultLayout;
		} catch (Exception e1) {
			AppLog.forTag(tag).error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e1.getMessage());
		}
	}

	/**
	 * Receives the next schedule check date
	 *
	 * @param heartBeatData
	 */
	public void onEventAsync(NextScheduleCheckEvent heartBeatData) {
		nextScheduleCheck = heartBeatData.getNextScheduleCheck();
	}

	/**
	 * Layout has expired
	 */
	public void onEventBackgroundThread(LayoutExpiredEvent e) {
		AppLog.forTag(tag).debug("Layout expired: " + e.getScheduleItem().getDescription());

		// Nothing is done for a layout that is still on screen.
		if (e.isStillPlaying()) {
			return;
		}

		if (e.isAction()) {
			// The layout that expired came from an action
			boolean found = false;

			// Removing inside this for-each is only allowed because of the break straight after.
			// Carrying on after a remove would throw ConcurrentModificationException.
			for (LayoutChangeAction action : actions) {
				if (action.layoutId == e.getLayoutId() && action.actionKey.equals(e.getActionKey())) {
					found = true;

					AppLog.forTag(tag).debug("LayoutExpiredEvent: Removing action and calling for assessing schedule.");

					// Remove this and recalculate
					actions.remove(action);

					// Recalculate the layout schedule.
					refreshSchedule();
					break;
				}
			}

			// An expiry that matches no action clears every action, so playback falls back to the
			// plain schedule.
			if (!found) {
				AppLog.forTag(tag).error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");

				// Clear the entire queue
				actions.clear();

				// Recalculate the layout schedule.
				refreshSchedule();
			}
		} else if (e.isInterrupt() && interruptLayouts.isLayoutActive()) {
			// A non-action expiry only reports layout status and leaves the schedule alone. An
			// interrupt item that the normal manager plays (while a sync is pending) goes to it.
			interruptLayouts.sendLayoutStatus();
		} else {
			normalLayouts.sendLayoutStatus();
		}
	}

	/**
	 * start xmds service
	 *
	 * @param e
	 */
	public void onEventAsync(StartXmdsServiceEvent e) {
		Intent intent = new Intent(player.getApplicationContext(), XmdsService.class);
		player.getApplicationContext().startService(intent);
	}

	/**
	 * start install service
	 *
	 * @param e
	 */
	public void onEventAsync(InstallEvent e) {
		// Start the InstallService.
		Intent intent = new Intent(player.getApplicationContext(), InstallService.class);
		intent.putExtra("apkLocation", e.getApkLocation());
		player.getApplicationContext().startService(intent);
	}

	/**
	 * remove layout by ID
	 *
	 * @param e
	 */
	public void onEventBackgroundThread(LayoutRemoveEvent e) {
		try {
			if (!this.running)
				return;

			// Remove a layout by the passed in ID
			normalLayouts.removeLayoutById(e.getLayoutId());
			interruptLayouts.removeLayoutById(e.getLayoutId());

			// Re-populate the overlays
			if (this.overlays.size() > 0)
				EventBus.getDefault().post(new OverlayManageEvent());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Bind to the XMR subscriber service
	 */
	private void startXmr() {
		Intent intent = new Intent(player.getApplicationContext(), XmrSubscriberService.class);
		intent.putExtra("XMR_ADDRESS", XmdsConfig.getXmrAddress());
		intent.putExtra("XMR_CHANNEL", XmdsConfig.getXmrChannel());
		// BIND_AUTO_CREATE creates the service if needed. xmrBound only turns true in
		// onServiceConnected, and a failed registration clears it again.
		player.getApplicationContext().bindService(intent, xmrConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * stop XMR
	 */
	private void stopXmr() {
		try {
			// unbindService on a connection that is not bound throws, so unbinding is done only
			// when bound. The flag is reset either way.
			if (xmrBound)
				player.getApplicationContext().unbindService(xmrConnection);
			xmrBound = false;
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, "DisplayManager - stopXMR", "Exception stopping XMR: " + e.getClass() + "/" + e.getMessage()));
		}
	}

	/**
	 * Reconfigure the XMR service
	 *
	 * @param e
	 */
	public void onEventAsync(XmrReconfigureEvent e) {
		final String tag = "XmrReconfigureEvent";

		AppLog.forTag(this.tag).info(tag + ": XmrService is %s. Heartbeat timeout is %s", xmrBound ? "bound" : "not bound", e.isHeartbeatTimeout());

		// It always unbinds before binding, so a changed XMR address or channel takes effect even
		// while bound.
		if (XmdsConfig.isXmrEnabled()) {
			stopXmr();
			startXmr();
		} else {
			stopXmr();
		}
	}

	/**
	 * The connection that binds us to the xmr service
	 */
	private ServiceConnection xmrConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			xmrBound = true;

			xmrInterface = XmrSubscriberInterface.Stub.asInterface(service);

			try {
				xmrInterface.registerActivity(xmrListener);
			} catch (RemoteException e) {
				ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: Remote exception registering XmrActivity Interface"));
				xmrBound = false;
			} catch (NullPointerException e) {
				ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: NPE registering XmrActivity Interface"));
				xmrBound = false;
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "mXmrConnection: ServiceConnection has disconnected"));
			xmrBound = false;
			xmrInterface = null;
			// Unbinding stops the system reconnecting on its own; the next XmrReconfigureEvent
			// binds again.
			getContext().unbindService(xmrConnection);
		}
	};

	/**
	 * This listens to incoming XMR messages.
	 */
	private XmrSubscriberInterface xmrInterface;
	private XmrActivityInterface.Stub xmrListener = new XmrActivityInterface.Stub() {
		@Override
		public void onMessage(final XmrMessage message) {
			if (message.isError()) {
				ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, "mXmrActivity", message.errorMessage));
			} else {
				// Heartbeat messages only record their time, which HeartBeatEvent compares to
				// decide whether XMR has gone quiet.
				if (message.type.equalsIgnoreCase("H")) {
					PlayerClock.recordXmrHeartbeat();
				} else {
					message.process(getContext());
				}
			}
		}
	};

	/**
	 * Check the licence, remotely first and then locally
	 *
	 * @param e
	 */
	public void onEventAsync(LicenceCheckEvent e) {
		// Check the licence remotely
		boolean result = false;
		try {
			// A remote failure or exception falls back to the local check, and only the combined
			// result is stored.
			result = LicenceCheck.checkRemote(getContext());
		} catch (Exception e1) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, "LicenceCheck - Remote", e1.getMessage()));
		}

		if (!result) {
			// Try locally instead
			try {
				result = LicenceCheck.checkLocal(getContext());
			} catch (Exception ignored) {
				ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, "LicenceCheck - Local", ignored.getMessage()));
			}
		}

		// Record the setting
		XmdsState.setLicensed(getContext(), result);

		String message;
		if (result)
			message = "Licensed fully";
		else if (XmdsState.getLicenceType().equals("trial"))
			message = "Trial";
		else
			message = "Not licenced";

		// Report the result of the licence check
		ErrorLogger.queue(new StatusValueTask(getContext(), "licenceResult", message));
	}

	/**
	 * Schedule the XMDS service receiver
	 */
	public void onEventAsync(XmdsScheduleEvent e) {
		XmdsServiceReceiver.schedule(getContext());
	}

	/**
	 * Collects layout change actions
	 */
	public void onEventBackgroundThread(final LayoutChangeAction e) {
		synchronized (actionLock) {
			// "replace" drops every queued action before adding this one; any other mode appends.
			if (e.changeMode.equals("replace")) {
				actions.clear();
			}

			actions.add(e);

			// A download is needed first, so the schedule is not assessed yet. RunActionsNowEvent
			// later clears downloadRequired and runs the assessment.
			if (e.downloadRequired) {
				// Start the XMDS service first
				EventBus.getDefault().post(new StartXmdsServiceEvent());
			} else {
				refreshSchedule();
			}
		}
	}

	/**
	 * Runs the queued actions immediately
	 */
	public void onEventBackgroundThread(RunActionsNowEvent event) {
		boolean run = false;

		if (actions.size() > 0) {
			for (LayoutChangeAction action : actions) {
				action.downloadRequired = false;
				run = true;
			}
		}

		if (run) {
			// update the schedule and continue
			refreshSchedule();
		}
	}

	/**
	 * Clears all actions
	 */
	public void onEventBackgroundThread(ClearLayoutActionsEvent event) {
		// No reassessment runs when there were no actions to clear.
		if (actions.size() > 0) {
			actions.clear();
			refreshSchedule();
		}
	}

	/**
	 * Queue the log and stats submission tasks
	 *
	 * @param e
	 */
	public void onEventAsync(SubmitQueueEvent e) {
		ErrorLogger.queue(new SubmitLogTask(getContext()));
		ErrorLogger.queue(new SubmitStatsTask(getContext()));
	}

	/**
	 * Perform an action command.
	 *
	 * @param event The event
	 */
	public void onEventAsync(CommandActionEvent event) {
		try {
			// An unknown command code surfaces as NoSuchElementException and is only logged.
			ErrorLogger.queue(new CommandTask(getContext(), XmdsConfig.getCommand(event.commandCode)));
		} catch (NoSuchElementException nee) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "CommandActionEvent: Unknown Command"));
		}
	}

	/**
	 * Event to invoke the interrupt manager to assess if an interrupt should be played
	 * or stopped.
	 *
	 * @param event
	 */
	public void onEventAsync(InterruptManageEvent event) {
		try {
			// This uses the same lock as ScheduleChangeNotifyEvent, so assessment cannot
			// interleave with a schedule replacement.
			synchronized (scheduleLock) {
				interruptManager.assessAndUpdateInterrupt();
			}
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "InterruptManageEvent: " + e.getMessage()));
		}
	}

	/**
	 * Play duration reporting for interrupts
	 */
	public void onEventAsync(LayoutDurationEvent event) {
		try {
			interruptManager.recordSecondsPlayed(event);
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "LayoutReportPlayDurationEvent: " + e.getMessage()));
		}
	}

	/**
	 * Interrupt requests a pause once the current interrupt layout finishes.
	 *
	 * @param event
	 */
	public void onEventBackgroundThread(InterruptPendingPauseEvent event) {
		try {
			if (interruptLayouts.isLayoutActive())
				interruptLayouts.setPausePending();
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, tag, "InterruptPendingPauseEvent: " + e.getMessage()));
		}
	}

	/**
	 * Start, resume or advance the interrupt layouts, pausing the normal layout and overlays.
	 * This is always run on the UI thread.
	 *
	 * @param event
	 */
	public void onEventMainThread(InterruptNowEvent event) {
		try {
			// With no interrupt schedule, this event only restarts or resumes normal playback.
			if (!interruptLayouts.hasSchedule()) {
				AppLog.forTag(tag).debug("InterruptNowEvent: No schedule.");

				// No interrupt schedule, start or resume the normal layout
				if (!normalLayouts.isLayoutRunning()) {
					EventBus.getDefault().post(new LayoutStartNextEvent());
				} else {
					if (normalLayouts.isLayoutPaused()) {
						normalLayouts.resumeLayout();
					}
				}
				return;
			}

			// While already interrupting, this advances to the next interrupt layout and leaves
			// the normal layout paused.
			if (interruptLayouts.isLayoutActive()) {
				AppLog.forTag(tag).debug("InterruptNowEvent: Interrupt already playing, starting next.");

				Handler handler = new Handler();
				handler.post(interruptLayouts.startNextFromOutsideRunnable);

				return;
			}

			// If no normal layout is running, no interrupt starts and the interrupt manager is not
			// marked as interrupted.
			if (!normalLayouts.isLayoutRunning()) {
				AppLog.forTag(tag).info("InterruptNowEvent: Skipping this interrupt because the current layout isn't running.");
				return;
			}

			// Current Layout
			if (!normalLayouts.isLayoutPaused()) {
				AppLog.forTag(tag).debug("InterruptNowEvent: pause current layout");
				normalLayouts.pauseLayout();
			}

			// Overlays
			for (Layout overlay : overlays) {
				AppLog.forTag(tag).debug("InterruptNowEvent: pause overlay layout %s", overlay.getLayoutId());
				if (overlay.hasActiveRegion() && !overlay.isPaused()) {
					overlay.pause();
				} else {
					AppLog.forTag(tag).debug("InterruptNowEvent: overlay already paused for layout %s", overlay.getLayoutId());
				}
			}

			// Start or resume the interrupt layouts.
			if (interruptLayouts.isLayoutPaused()) {
				AppLog.forTag(tag).debug("InterruptNowEvent: Resume interrupt");
				interruptLayouts.resumeLayout();

			} else if (!interruptLayouts.isLayoutRunning()) {
				AppLog.forTag(tag).debug("InterruptNowEvent: Start interrupt");
				Handler handler = new Handler();
				handler.post(interruptLayouts.startNextFromOutsideRunnable);
			} else {
				AppLog.forTag(tag).debug("InterruptNowEvent: Already interrupting");
			}

			// This is marked only after the normal layout and overlays are paused and the
			// interrupt start is queued.
			interruptManager.setInterrupted();

		} catch (Exception e1) {
			AppLog.forTag(tag).error("InterruptNowEvent: %s", e1.getMessage());
		}
	}

	/**
	 * Event to clean up any last interrupt and play the next layout on the schedule.
	 *
	 * @param event
	 */
	public void onEventMainThread(InterruptEndEvent event) {
		AppLog.forTag(tag).debug("InterruptEndEvent: processing interrupt end.");

		try {
			if (interruptLayouts.isLayoutActive()) {
				// A paused interrupt can be resumed later by InterruptNowEvent, while a stopped
				// one starts from the next layout.
				if (event.isStop())
					interruptLayouts.stopLayout(true);
				else
					interruptLayouts.pauseLayout();
			}

			// Resume normal layout, if there is one
			if (normalLayouts.isLayoutPaused()) {
				// The OverlayManageEvent posted below restarts overlays that InterruptNowEvent
				// paused.
				normalLayouts.resumeLayout();
			} else {
				// Go get the next layout on the list
				EventBus.getDefault().post(new LayoutStartNextEvent());
			}

			// Check off overlays.
			EventBus.getDefault().post(new OverlayManageEvent());
		} catch (Exception e) {
			AppLog.forTag(tag).error("InterruptEndEvent: %s", e.getMessage());
		}
	}

	/**
	 * Matches the overlays with the schedule, starting, adding and removing them as needed
	 */
	public void onEventBackgroundThread(OverlayManageEvent event) {
		try {
			// Look for our overlays and match them with the schedule
			for (int i = 0; i < overlays.size(); i++) {
				Layout layout = overlays.get(i);
				boolean found = false;

				for (ScheduleItem s : scheduledOverlays) {
					// Does the layout and its file match?
					File layoutFile = PlayerReporter.getFile(player, s.layoutFile);
					// The file's modified time must match the one the overlay was loaded with. A
					// rewritten layout file ends the old overlay here, and the loop below builds a
					// new one from the same item.
					long layoutFileModified = layoutFile.lastModified();

					if (s.equals(layout.getLayoutNode()) && layoutFileModified == layout.modifiedTime) {
						found = true;
						break;
					}
				}

				if (!found) {
					// This overlay is no longer present in the schedule
					EventBus.getDefault().post(new OverlayEndEvent(layout));
					overlays.remove(layout);
					// The next overlay has moved into this index
					i--;
				} else {
					// Found
					EventBus.getDefault().post(new OverlayStartEvent(layout));
				}
			}

			// Now look at the schedule to pick out any new layouts
			for (ScheduleItem s : scheduledOverlays) {
				boolean found = false;

				for (Layout layout : overlays) {
					if (s.equals(layout.getLayoutNode())) {
						found = true;

						// start it again if it isn't playing
						if (!layout.hasActiveRegion() || layout.isPaused())
							EventBus.getDefault().post(new OverlayStartEvent(layout));

						break;
					}
				}

				if (!found) {
					// New
					Layout layout = new Layout(player, getDisplaySize(), s, mainLayout);
					layout.load();

					if (layout.isReady()) {
						// canRun on the shared schedule item records whether the overlay could
						// load. A layout that is not ready is destroyed and tried again on the
						// next manage pass.
						s.setCanRun(true);

						overlays.add(layout);
						EventBus.getDefault().post(new OverlayStartEvent(layout));
					} else {
						// Set canRun to false for this schedule item
						s.setCanRun(false);

						layout.destroy();
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), LogMessage.ERROR, "DisplayManager - OverlayManageEvent Event", e.getMessage()));
		}
	}


	/**
	 * Run when we start an overlay
	 *
	 * @param overlayEvent
	 */
	public void onEventMainThread(OverlayStartEvent overlayEvent) {
		AppLog.forTag(tag).debug("OverlayStartEvent: layoutId is ", overlayEvent.layout.getLayoutId());

		try {
			if (overlayEvent.layout.isPaused()) {
				overlayEvent.layout.resume();
			} else if (!overlayEvent.layout.hasActiveRegion()) {
				overlayEvent.layout.start();
			}

			// As with LayoutEndEvent, resetRegions is what brings the overlay regions back on top,
			// even for an overlay already playing.
			overlayEvent.layout.resetRegions();
		} catch (Exception e) {
			AppLog.forTag(tag).error("OverlayStartEvent: e=", e.getMessage());
		}
	}

	/**
	 * Run when we end an overlay
	 */
	public void onEventMainThread(OverlayEndEvent overlayEvent) {
		AppLog.forTag(tag).debug("OverlayStartEvent: layoutId is ", overlayEvent.layout.getLayoutId());
		try {
			if (overlayEvent.layout.hasActiveRegion()) {
				overlayEvent.layout.stop(false);
			}

			// stop(false) can leave the layout still stopping. The same event is posted again
			// every 500 ms until it has stopped, and only then is it destroyed. There is no retry
			// limit.
			if (overlayEvent.layout.isStopping()) {
				// Layout still stopping, try again shortly
				AppLog.forTag(tag).debug("OverlayStartEvent: layout still stopping");

				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// The re-posted event repeats the active-region check, so a layout that
						// became active again is stopped once more.
						DisplayManager.postEvent(overlayEvent);
					}
				};
				handler.postDelayed(runnable, 500);
			} else {
				// Finish
				overlayEvent.layout.destroy();
			}
		} catch (Exception e) {
			AppLog.forTag(tag).error("OverlayEndEvent: e=", e.getMessage());
		}
	}

	/**
	 * Post an overlay end event
	 *
	 * @param e
	 */
	private static void postEvent(OverlayEndEvent e) {
		EventBus.getDefault().post(e);
	}

	/**
	 * Bring the overlays back on top
	 */
	public void onEventMainThread(LayoutEndEvent e) {
		try {
			for (Layout overlay : overlays)
				overlay.resetRegions();
		} catch (Exception e1) {
			ErrorLogger.queue(new LogMessage(getContext(), tag, "RegionMediaSwitchedEvent: Cannot bring overlays on top: " + e1.getMessage()));
		}
	}

	/**
	 * Start the webserver
	 */
	private void startWebServer() {
		try {
			// A failed start is retried by HeartBeatEvent when the server is null or its status
			// check fails.
			webServer = new WebServer(XmdsConfig.getWebServerHost(), XmdsConfig.getWebServerPort(), new File(PlayerReporter.getLibraryPath(player.getApplicationContext())));
			webServer.start();
		} catch (Exception e) {
			ErrorLogger.queue(new LogMessage(getContext(), tag, "startWebServer - cannot start webserver: " + e.getMessage()));
		}
	}

	/**
	 * Stop the webserver
	 */
	private void stopWebServer() {
		if (webServer != null && webServer.isAlive()) {
			webServer.stop();
			webServer = null;
		}
	}

	/**
	 * Receives heartbeat events; checks XMR, the network, XMDS, the local web server and the schedule check.
	 *
	 * @param heartBeat
	 */
	public void onEventAsync(HeartBeatEvent heartBeat) {
		ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.AUDIT, this.tag, "HeartBeatEvent: Received at " + DateTime.now().toString()));

		// Record heart beat time
		lastHeartBeat = LocalDateTime.now();

		// Are we connected to the network
		boolean isOnline = NetworkState.isOnline(getContext());

		// Can the XMDS service be reached
		boolean isXmdsConnection = XmdsConnection.isAvailable(getContext());

		// Has the last XMR heart beat been too long ago?
		boolean lastHeartBeatRequirement = false;

		// The XMR silence threshold is built differently from Android N upward; below N it uses
		// the interval carried by the event.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lastHeartBeatRequirement = PlayerClock.getLastXmrHeartbeat().plusMinutes(15).isBefore(DateTime.now());
		} else {
			lastHeartBeatRequirement = PlayerClock.getLastXmrHeartbeat().plusSeconds(heartBeat.interval).isBefore(DateTime.now());
		}

		// XMR is only blamed when the network and XMDS are both reachable. The branches exclude
		// each other, so one cause is logged per heartbeat.
		if (XmdsConfig.isXmrEnabled() && lastHeartBeatRequirement && isOnline && isXmdsConnection) {
			// XMR has gone quiet, force a reconfigure
			Period lastKnownHeartBeat = new Period(PlayerClock.getLastXmrHeartbeat(), DateTime.now());
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + PeriodFormat.getDefault().print(lastKnownHeartBeat)));
			EventBus.getDefault().post(new XmrReconfigureEvent(true));
		} else if (!isOnline) {
			Period lastOnline = NetworkState.getLastOnline();

			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatEvent: Network currently down " + (lastOnline == null ? "" : lastOnline.toString(PeriodFormat.getDefault()))));
		} else if (!isXmdsConnection) {
			// We are online, but could not connect to XMDS.
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatEvent: XMDS not available."));
		}

		// Check the Webserver
		if (webServer == null) {
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.AUDIT, this.tag, "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."));
			startWebServer();
		} else {
			// The status URL is plain concatenation, so getWebServerUrl must end in a path
			// separator for this to reach the status page.
			Request r = new Request.Builder()
					.url(XmdsConfig.getWebServerUrl() + "status")
					.build();

			try {
				// Call the status URL
				try (okhttp3.Response response = XmdsState.httpClient.newCall(r).execute()) {
					if (!response.isSuccessful()) {
						throw new Exception("Web Server status return unsuccessful");
					}
				}
			} catch (Exception e) {
				ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatEvent: Local Web Server isnt running. e = " + e.getMessage()));
				startWebServer();
			}
		}

		syncManager.checkSync();

		// Trigger a schedule check if the next schedule check date has passed
		if (nextScheduleCheck != null && LocalDateTime.now().minusMinutes(15).isAfter(nextScheduleCheck)) {
			// 15 mins past our next schedule check...
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + nextScheduleCheck.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));

			// Request the schedule manually
			EventBus.getDefault().post(new ScheduleUpdateEvent(true));
		}
	}

	/**
	 * Restart the heart beat if it is overdue
	 *
	 * @param intervalEvent
	 */
	public void onEventAsync(HeartBeatInterlockEvent intervalEvent) {
		// No restart happens before the first HeartBeatEvent, since lastHeartBeat starts null.
		if (lastHeartBeat != null && LocalDateTime.now().minusSeconds(HeartBeatReceiver.getInterval()).minusMinutes(5).isAfter(lastHeartBeat)) {
			// We have a last heart beat, but its overdue by an additional 5 mins
			ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, this.tag, "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."));

			// Run a heart beat now
			EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.getInterval()));

			// Start the HeartBeat
			HeartBeatReceiver.schedule(getContext());
		}
	}

	/**
	 * Send the collected stats
	 *
	 * @param sendMeasuredStatsEvent
	 */
	public void onEventMainThread(SendStatsEvent sendMeasuredStatsEvent) {
		PlayerReporter.getInstance(getContext()).sendStats();
	}

	/**
	 * Jump in sequence
	 *
	 * @param sequenceJumpEvent
	 */
	public void onEventBackgroundThread(SequenceJumpEvent sequenceJumpEvent) {
		// The event timestamp is shifted by the clock offset, and the result becomes the yield
		// time of the start-next.
		long yieldUntil = sequenceJumpEvent.getTimestamp() + PlayerClock.getClockOffset();

		// If the target layout is already next, it is refreshed and started at the given time;
		// otherwise the jump is queued in the manager.
		if (normalLayouts.getNextLayoutId() == sequenceJumpEvent.getLayoutId()) {
			// We can jump simply
			normalLayouts.refreshNextLayout();
			EventBus.getDefault().post(new LayoutStartNextEvent(true, yieldUntil));
		} else {
			// Queue the action
			normalLayouts.jumpToSequence(sequenceJumpEvent.getLayoutFile(), sequenceJumpEvent.getLayoutId(), sequenceJumpEvent.getCampaignId(), yieldUntil);
		}
	}

	/**
	 * A sub-widget start is ignored unless a normal layout is active.
	 */
	public void onEventMainThread(SyncSubWidgetStartEvent e) {
		// Tell the layout to advance to the next subWidget
		if (normalLayouts.isLayoutActive())
			normalLayouts.onSyncSubWidgetStart(e);
	}

	public void onEventAsync(MediaStatEvent event) {
		// Before start and after stop the dispatcher is null, and these events are dropped.
		if (statusDispatcher != null)
			statusDispatcher.dispatchMediaStat(event);
	}

	public void onEventAsync(StatusChangeEvent event) {
		if (statusDispatcher != null)
			statusDispatcher.dispatchStatus(event);
	}

	public boolean isActionFulfilled(ScheduleItem layoutSchedule) {
		AppLog.forTag(tag).debug("isLayoutActionFulfilled: %s", layoutSchedule.getDescription());

		// Count this play against the matching action and check whether it has been played enough.
		if (actions.size() > 0 && layoutSchedule.isAction()) {
			for (LayoutChangeAction action : actions) {
				if (action.layoutId == layoutSchedule.layoutId && action.actionKey.equals(layoutSchedule.actionKey)) {
					// Every call counts one play against the first matching action, so calling
					// this twice for one play counts it twice. Non-action items and unmatched
					// actions always report fulfilled.
					action.playCount += 1;

					return action.isFulfilled();
				}
			}
		}

		return true;
	}

	public String getSyncStatus() {
		// It is empty before start and after stop.
		return (syncManager == null) ? "" : syncManager.getSyncStatus();
	}
}
