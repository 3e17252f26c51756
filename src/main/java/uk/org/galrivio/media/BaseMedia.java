package uk.org.galrivio.media;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.events.MediaStatEvent;
import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.player.LayoutParams;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Region;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.log.LogMessage;

/**
 * The lowest level of the renderer hierarchy
 */
public abstract class BaseMedia {
    public String logTag = "XFA:Media";

    /**
     * Handler related objects
     */
    private final Object stateLock = new Object();
    private boolean initialised = false;
    private boolean handlerCreated = false;
    boolean preLoaded = false;
    private final Object timerLock = new Object();

    protected Handler handler;

    private long startedAt = 0;
    private long expiryTime = 0;
    private boolean expired = false;
    private boolean timeElapsed = false;
    private boolean postponed = false;
    private int timeoutDelay = 0;

    private boolean stopping = false;
    private boolean preloadRequested = false;

    /**
     * Layout elements
     */
    protected AbsoluteLayout layout;
    protected Region region;
    protected LocalDateTime period;
    protected BaseMedia parent;
    protected Player player;

    /**
     * Media properties
     */
    protected String mediaId;
    protected String mediaType;
    protected MediaOptions options;
    private String name;
    protected int duration;

    protected int width = 0;
    protected int height = 0;
    protected int top = 0;
    protected int left = 0;
    protected int layer = 0;


    /**
     * Child management indices
     */
    private int currentChild = -1;

    /**
     * Should stats be captured for this item
     */
    protected boolean reportStats = true;

    /**
     * Media time scheduling properties
     */
    protected DateTime fromTime;
    protected DateTime toTime;

    public MediaOptions getOptions() {
        return options;
    }

    /**
     * Runnable to find the time elapsed on timeout.
     */
    Runnable durationElapsed = new Runnable() {
        @Override
        public void run() {
            // This runs more than once per media: from the start() timer, from setExpiryTime, from
            // expireNow, and again after the timeout delay. The flags below decide which run
            // actually expires the media.
            try {
                synchronized (BaseMedia.this.timerLock) {
                    if (expired)
                        return;

                    // expiryTime stays 0 unless setExpiryTime was called, so by default this never
                    // holds. When it is set, an early timer run returns here and the postAtTime
                    // run from setExpiryTime does the expiry.
                    if (SystemClock.uptimeMillis() < expiryTime)
                        return;

                    // The first run with a timeout delay only takes the view off screen and
                    // re-posts itself. The second run then finds postponed set and expires.
                    // setExpiryTime and expireNow set postponed beforehand, so they skip this
                    // delay.
                    if (timeoutDelay > 0 && !postponed) {
                        // postpone processing of this runnable
                        postponed = true;
                        removeViewFromScene();
                        handler.postDelayed(durationElapsed, timeoutDelay);
                    } else {
                        // expired stops any later runs from acting twice. timeElapsed is the flag
                        // that isExpired() reports.
                        expired = true;
                        timeElapsed = true;

                        // Advance the parent to its next child, otherwise tell the region we have expired
                        if (BaseMedia.this.parent != null) {
                            // A child media plays in its parent's region but hands control back to
                            // its parent.
                            BaseMedia.this.parent.advanceChild();
                        } else {
                            if (region != null) {
                                region.mediaExpired();
                            }
                        }
                    }
                }
            } catch (NullPointerException npe) {
                // On an NPE this tries to take the view down so it does not stay on screen after a
                // failed expiry.
                if (player != null) {
                    ErrorLogger.queue(new LogMessage(player.getApplicationContext(), "Media - durationElapsed", "NPE. E = " + npe.getMessage()));
                }
                try {
                    if (region != null && layout != null && getView() != null) {
                        layout.removeView(getView());
                    }
                } catch (Exception ex) {
                    if (player != null) {
                        ErrorLogger.queue(new LogMessage(player.getApplicationContext(), "Media - durationElapsed", "NPE, then unable to remove view. E = " + npe.getMessage()));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), "Media - durationElapsed", "Unable to durationElapsed - probably an animation exception. E = " + ex.getMessage()));
            }
        }
    };

    // Child management
    protected ArrayList<AudioMedia> children = new ArrayList<>();

    /**
     * Used as the stats name (prefixed with "W") and in log lines. mediaId is null for children
     * created by initFromParent.
     */
    String describe() {
        return name + ", mediaId: " + mediaId;
    }

    /**
     * Attach the player and layout objects to the object tree
     */
    public void attach(Player player, AbsoluteLayout layout) {
        this.player = player;
        this.layout = layout;
    }

    /**
     * Initialise this media object as a child of another media object
     */
    public void initFromParent(BaseMedia parent, MediaOptions options) {
        // Children are view-less audio items in their parent's region. They report no stats, and
        // their zero duration becomes 10 seconds in start().
        this.parent = parent;
        this.name = parent.describe();
        this.mediaType = "audio";
        this.region = parent.region;

        // Media object doesn't have a view by default.
        this.width = 0;
        this.height = 0;
        this.top = 0;
        this.left = 0;
        this.layer = 0;
        this.duration = 0;
        this.reportStats = false;
        this.options = options;
    }

    /**
     * Initialise this media object as a child of a region
     */
    public void initFromMedia(Region parent, String mediaId, String mediaType, int width, int height, int top, int left, int layer, int duration, boolean reportStats, MediaOptions options) {
        this.name = parent.describe();
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.region = parent;

        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.layer = layer;
        this.duration = duration;
        this.reportStats = reportStats;
        this.options = options;
    }

    /**
     * Set the Media Bounds
     */
    public void setBounds(int width, int height, int top, int left) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
    }

    /**
     * Update View Layout params
     */
    public void updateLayoutParams() {
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
    }


    /**
     * Set time info
     */
    public void setFromTime(DateTime fromTime) {
        this.fromTime = fromTime;
    }

    public void setToTime(DateTime toTime) {
        this.toTime = toTime;
    }

    /**
     * Check if the media is currently active
     */
    public boolean isActiveNow() {
        return isWithin(DateTime.now());
    }

    /**
     * Check if the media is active within a given DateTime
     */
    public boolean isWithin(DateTime testTime) {
        // From Time
        DateTime from = this.fromTime;
        // A null from or to bound is replaced by a computed default, so unset schedule times never
        // fail on null.
        if (from == null)
        {
            from = DateTime.now().minusYears(10);
        }

        // To Time
        DateTime to = this.toTime;
        if (to == null)
        {
            to = DateTime.now().plusYears(10);
        }

        return testTime.isAfter(from) && testTime.isBefore(to);
    }

    public void addChild(AudioMedia child) {
        this.children.add(child);
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public abstract boolean isReady();
    public abstract boolean hasView();
    public abstract View getView();

    public void markInitialised() {
        initialised = true;
    }

    public void preLoad() {
        preLoaded = true;
    }

    public void startWithDelay(long delay) {
        // Creates the handler on the calling thread, so the delayed start runs on that thread's
        // looper.
        ensureHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    start(0);
                } catch (NullPointerException npe) {
                    Log.e(logTag, "startWithDelay: NPE");
                } catch (Exception e) {
                    if (player != null) {
                        ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, logTag, "startWithDelay: Exception starting media: " + e.getMessage()));
                    } else {
                        Log.e(logTag, "startWithDelay: Player unavailable: " + e.getMessage());
                    }

                    // Still schedule the expiry
                    if (durationElapsed != null && handler != null) {
                        // If start throws anything other than an NPE, expiry is still scheduled so
                        // the region does not wait forever on this media.
                        handler.postDelayed(durationElapsed, 500);
                    }
                }
            }
        }, delay);
    }

    /**
     * Start THIS
     * @param startPoint position to start from, in milliseconds
     * @throws Exception
     */
    public void start(int startPoint) throws Exception {
        // Clears the state from any earlier run, so the same object can be started again after
        // stop().
        preLoaded = false;
        expired = false;
        postponed = false;
        ensureHandler();

        // Report my start
        reportStart();

        // Default the duration
        if (this.duration == 0) {
            // Duration is in seconds. A value of 0 means "unspecified" here and becomes 10
            // seconds.
            this.duration = 10;
        }

        // Capture my start time, less the point a resumed media starts from
        startedAt = SystemClock.uptimeMillis() - startPoint;

        // How long should this be playing for?
        int calculatedDuration = (duration * 1000) - startPoint;
        // startPoint is in milliseconds. For example, duration 30 and startPoint 12000 expire
        // after 18000 ms. A startPoint at or beyond the end, such as 35000, falls back to the full
        // 30000 ms.
        if (calculatedDuration <= 0)
            calculatedDuration = duration * 1000;

        // Schedule the media to expire
        handler.postDelayed(durationElapsed, calculatedDuration);

        // Start the child (i.e. audio)
        startNextChild();
    }

    /**
     * Start the next child
     */
    void startNextChild() {
        // Start the audio associated with this media (if there is any)
        if (children.size() > 0) {
            try {
                // The index is advanced before use, so the first call starts child 0. Each later
                // call moves one further along.
                currentChild++;
                children.get(currentChild).start(0);
            } catch (Exception ex) {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), "Media - Start", "Unable to start child audio. E = " + ex.getMessage()));
                // If a child fails to start, including when the index runs past the list, the
                // index resets so stopCurrentChild() skips it.
                currentChild = -1;
            }
        }
    }

    void ensureHandler() {
        // Setup the handler if we don't already have one
        if (handler == null) {
            // new Handler() binds to the current thread's Looper, so this must first be called on
            // a looper thread. handlerCreated guards removeCallbacks in stop().
            handler = new Handler();
            handlerCreated = true;
        }
    }

    /**
     * Creates a default transition animation and applies to our view based on the region
     */
    void applyDefaultTransition() {
        applyTransition(new LayoutParams(region.getTop(), region.getLeft(), width, height));
    }

    /**
     * Applies a transition with the parameters specified
     */
    void applyTransition(LayoutParams parameters) {
        LayoutParams destinationParams = new LayoutParams(parameters);

        String direction = options.getOption("transInDirection", "");
        if (options.getBoolean("transIn")) {
            // Direction
            switch (direction) {
                case "N":
                    destinationParams.top = region.layout.getArea().height;
                    break;

                case "S":
                    destinationParams.top = region.layout.getArea().height * -1;
                    break;

                // default sits before case "W" but only applies when no case matches, so "W" is
                // still handled by its own case.
                default:
                    destinationParams.left = region.layout.getArea().width * -1;
                    break;

                case "W":
                    destinationParams.left = region.layout.getArea().width;
                    break;
            }
        } else {
            // Without a transition the view starts one region width to the left.
            destinationParams.left = region.layout.getArea().width * -1;
        }

        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(destinationParams.width, destinationParams.height, destinationParams.left, destinationParams.top));
    }

    /**
     * Add the view for this media
     */
    void addViewToScene() {
        AppLog.forTag(logTag).debug("addViewToScene: %s, index: %s", describe(), region.getViewIndex());
        // The region supplies the insert index so the view keeps its place in the z-order.
        layout.addView(getView(), region.getViewIndex());
    }

    /**
     * Remove the view from the scene
     */
    void removeViewFromScene() {
        layout.removeView(getView());
    }

    /**
     * Stop THIS
     */
    public void stop() {
        // Report the end of my period
        if (period != null) {
            // period is set only by reportStart(). Clearing it first means END is reported once
            // per START, even if stop() is called repeatedly.
            period = null;
            MediaStatEvent statEvent = new MediaStatEvent(MediaStatEvent.END, reportStats);
            int layoutId = region.layout.getLayoutId();
            String regionId = region.regionId;
            String widgetId = getMediaId();
            statEvent.setDetails("W" + describe(), layoutId, regionId, widgetId);
            EventBus.getDefault().post(statEvent);
        }

        // handler may be null if nothing ever called ensureHandler(), so only a handler we created
        // is touched.
        if (handlerCreated)
            handler.removeCallbacks(durationElapsed);

        // Stop the current child if there is one
        stopCurrentChild();

        // Update stopping flags
        setStopping(false);

        // We are "no longer pre loaded" once we stop
        // But, if we have a preload request, we might pre load ourselves from ourselves
        preLoaded = false;
        // A preLoad() that arrived while stopping was deferred. It is re-queued 500 ms later and
        // then run on the UI thread.
        if (isPreloadRequested()) {
            AppLog.forTag(logTag).debug("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                new Handler().postDelayed(this::preLoadOnUiThread, 500);
            } catch (Exception e) {
                AppLog.forTag(logTag).warn("stop: queued preload failed.");
            }
        }
    }

    private void preLoadOnUiThread() {
        player.runOnUiThread(this::preLoad);
    }

    /**
     * Sets period, which is what lets stop() emit the matching END event.
     */
    void reportStart() {
        // report the start of my period
        period = LocalDateTime.now();
        MediaStatEvent statEvent = new MediaStatEvent(MediaStatEvent.START, reportStats);
        int layoutId = region.layout.getLayoutId();
        String regionId = region.regionId;
        String widgetId = getMediaId();
        statEvent.setDetails("W" + describe(), layoutId, regionId, widgetId);
        EventBus.getDefault().post(statEvent);
    }

    private void stopCurrentChild() {
        // currentChild is -1 before any child starts and after a failed start. It can also run
        // past the end, hence both bounds.
        if (currentChild > -1 && currentChild < children.size()) {
            children.get(currentChild).setInitialised(false);
            children.get(currentChild).stop();
        }
    }

    public void release() {
        setInitialised(false);
        if (options != null) {
            options.release();
        }

        if (children != null) {
            for (AudioMedia child : children) {
                child.release();
            }
            children.clear();
            // After release the object is not reusable: children, options, region, player, layout
            // and handler are all null.
            children = null;
        }

        // Null variables
        options = null;
        region = null;
        player = null;
        layout = null;
        handler = null;
    }

    public void setInitialised(boolean initialised) {
        // Guarded by stateLock because video prepare callbacks read this flag as well as the UI
        // flow.
        synchronized (stateLock) {
            this.initialised = initialised;
        }
    }

    public boolean isInitialised() {
        synchronized (stateLock) {
            AppLog.forTag(logTag).debug("Initialised is %s", initialised);
            return initialised;
        }
    }

    /**
     * Advances the media to the next child media
     */
    private void advanceChild() throws Exception {
        // Also covers a released media, where children is null.
        if (children == null || children.size() == 0)
            return;

        // Stop the current child and start the next
        children.get(currentChild).stop();
        currentChild++;
        // After the last child nothing more starts, and the index is left past the end.
        if (currentChild < children.size())
            children.get(currentChild).start(0);
    }

    public boolean isExpired() {
        // Reports timeElapsed rather than expired, so setExpired() can override it without
        // affecting the runnable's guard.
        return timeElapsed;
    }

    private void expireNow() {
        // Setting postponed first makes durationElapsed skip the timeout-delay step and expire at
        // once.
        postponed = true;
        player.runOnUiThread(durationElapsed);
    }

    /**
     * Sets the expiry time (in uptimeMillis)
     */
    public void setExpiryTime(long expiryTime) {
        // The value is absolute uptimeMillis. With expiryTime 8000 and uptime 5000,
        // durationElapsed is posted to run at 8000.
        this.expiryTime = expiryTime;

        // Has the expiry time already passed?
        if ((this.expiryTime - SystemClock.uptimeMillis()) <= 0) {
            // Expire this media now
            expireNow();
        } else {
            // Handler might have already scheduled stop
            handler.removeCallbacks(durationElapsed);
            // Any timer from start() is replaced. postponed also makes the delayed run expire
            // immediately, without a further timeout delay. This branch needs the handler to
            // exist.
            postponed = true;
            handler.postAtTime(durationElapsed, expiryTime);
        }
    }

    /**
     * Sets a delay applied before expiry, after the view has been removed
     */
    public void setTimeoutDelay(int timeoutDelay) {
        this.timeoutDelay = timeoutDelay;
    }

    protected int getTimeoutDelay() {
        return this.timeoutDelay;
    }

    public void setExpired(boolean expired) {
        this.timeElapsed = expired;
    }

    public long getElapsedTime() {
        // Only meaningful after start(). Before that startedAt is 0, so this returns the raw
        // uptime.
        return SystemClock.uptimeMillis() - startedAt;
    }

    public void setStopping(boolean stopping) {
        this.stopping = stopping;
    }

    public boolean isStopping() {
        return this.stopping;
    }

    void requestPreload() {
        preloadRequested = true;
    }

    private boolean isPreloadRequested() {
        return preloadRequested;
    }
}
