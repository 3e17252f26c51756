package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import de.greenrobot.event.EventBus;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.events.LayoutEndEvent;
import uk.org.galrivio.events.SyncEvent;
import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.media.AudioMedia;
import uk.org.galrivio.media.BaseMedia;
import uk.org.galrivio.media.DatasetViewMedia;
import uk.org.galrivio.media.EmbeddedMedia;
import uk.org.galrivio.media.FlashMedia;
import uk.org.galrivio.media.HtmlMedia;
import uk.org.galrivio.media.HtmlPackageMedia;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.LocalVideoMedia;
import uk.org.galrivio.media.MediaOptions;
import uk.org.galrivio.media.ShellCommandMedia;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.media.TickerMedia;
import uk.org.galrivio.media.VideoMedia;
import uk.org.galrivio.media.WebpageMedia;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * One region of a layout. It plays its media list in order, wraps round to the start, and tells
 * the layout when it has expired or exited. sequenceIndex starts at -1, so the first advance lands
 * on item 0.
 */
public class Region {
    public final String logTag = "XFA:Region";

    private Player player;
    private final AbsoluteLayout container;
    private ViewStub viewStub;
    public Layout layout;
    private String layoutName;

    public String regionId;
    private ArrayList<BaseMedia> media = new ArrayList<>();
    private MediaOptions options;

    /**
     * Guards only the paused flag, which animation callbacks and posted runnables read. The other
     * flags are not guarded.
     */
    private final Object lock = new Object();
    private Boolean started = false;
    private Boolean paused = false;
    private Boolean expired = false;

    private int sequenceIndex = -1;
    private long tick = 0;
    /**
     * -1 means no jump is queued. Any other value is taken by startNextMedia in place of the
     * normal next index.
     */
    private int pendingSequence = -1;
    /**
     * Set only when the layout has a non-empty sync key. Sync events are also suppressed while
     * syncDelay is non-zero.
     */
    private Boolean syncEnabled = false;
    private int syncDelay = 0;

    private int viewIndex = 0;
    private int left = 0;
    private int top = 0;
    private int width = 0;
    private int height = 0;
    private int zIndex = 1;

    public String describe() {
        return this.layoutName + ", regionId: " + this.regionId;
    }

    private void setPaused(boolean p) {
        synchronized (lock) {
            paused = p;
        }
    }

    private boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    /**
     * Constructor for a region
     *
     * @param player    player
     * @param container container
     */
    Region(Player player, AbsoluteLayout container) {
        this.player = player;
        this.container = container;
    }

    /**
     * Create a ViewStub
     */
    private void createViewStub(String trigger) {
        // Only the first call creates and adds the stub. Later calls just log, so the stub is
        // added to the container once per region.
        AppLog.forTag(logTag).debug("createAndAddViewStub: %s, trigger: %s", describe(), trigger);

        // Create our viewStub
        if (this.viewStub == null) {
            this.viewStub = new ViewStub(this.player.getApplicationContext());
            this.container.addView(this.viewStub);
        }
    }

    int getZIndex() {
        return this.zIndex;
    }

    public int getViewIndex() {
        return this.viewIndex;
    }

    /**
     * Set the regionData structure
     *
     * @param mediaXml
     * @param options
     */
    void loadFromXml(Layout layout, String regionId, int width, int height, int top, int left, int zIndex, NodeList mediaXml, NodeList options, int originalWidth, int originalHeight) {
        this.layoutName = layout.describe();
        this.regionId = regionId;
        this.layout = layout;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.zIndex = zIndex;
        // An empty or null sync key turns sync off for the whole region.
        this.syncEnabled = !Strings.isNullOrEmpty(layout.getLayoutNode().syncKey);

        if (options.getLength() > 0) {
            this.options = MediaOptions.fromOptions(options);
        } else {
            this.options = new MediaOptions();
        }

        // media
        for (int i = 0; i < mediaXml.getLength(); i++) {
            Node mediaNode = mediaXml.item(i);

            if (!(mediaNode instanceof Element)) {
                continue;
            }

            Element mediaElement = (Element) mediaNode;
            String mediaType = mediaElement.getAttribute("type");
            String mediaRender = mediaElement.getAttribute("render");
            String mediaId = mediaElement.getAttribute("id");
            // A missing or non-numeric duration throws NumberFormatException out of this method.
            // No further media is then loaded.
            int duration = Integer.parseInt(mediaElement.getAttribute("duration"));

            // The "x" prefix keeps generated ids apart from the numeric ids the server sends.
            if (Strings.isNullOrEmpty(mediaId)) {
                // Media without an ID gets a random one
                mediaId = "x" + new Random().nextLong();
            }

            // enable disable stats
            boolean enableStat = true;
            // Stats are on by default. Only the exact value "0" turns them off.
            if (mediaElement.hasAttribute("enableStat")) {
                enableStat = !mediaElement.getAttribute("enableStat").equals("0");
            }

            // Never report stats on a default layout
            if (this.layout.isDefaultLayout()) {
                enableStat = false;
            }

            // media options
            NodeList mediaOptionsXml = mediaElement.getElementsByTagName("options").item(0).getChildNodes();
            NodeList mediaRaw = mediaElement.getElementsByTagName("raw").item(0).getChildNodes();

            MediaOptions mediaOptions = MediaOptions.fromOptionsAndRaw(mediaOptionsXml, mediaRaw);
            mediaOptions.set("scaleFactor", this.layout.scale + "");
            mediaOptions.set("background-color", layout.bgColor);
            mediaOptions.set("background-image", this.layout.backgroundImage);

            // Media get the region's size before scaling as originalWidth/originalHeight.
            mediaOptions.set("originalWidth", originalWidth + "");
            mediaOptions.set("originalHeight", originalHeight + "");

            if (mediaElement.hasAttribute("fileId")) {
                mediaOptions.set("fileId", mediaElement.getAttribute("fileId"));
            }

            // collect all media nodes for audio
            List<MediaOptions> audioNodes = MediaOptions.listFromNodes(mediaElement.getElementsByTagName("audio"));

            BaseMedia baseMedia;

            // create a new media item
            if (mediaRender.equals("html")) {
                baseMedia = new HtmlMedia();
            } else if (mediaType.equals("image")) {
                baseMedia = new ImageMedia();
            } else if (mediaType.equals("video")) {
                baseMedia = new VideoMedia();
            } else if (mediaType.equals("localvideo")) {
                baseMedia = new LocalVideoMedia();
            } else if (mediaType.equals("text")) {
                baseMedia = new TextMedia();
            } else if (mediaType.equals("webpage")) {
                baseMedia = new WebpageMedia();
            } else if (mediaType.equals("flash")) {
                baseMedia = new FlashMedia();
            } else if (mediaType.equals("ticker")) {
                baseMedia = new TickerMedia();
            } else if (mediaType.equals("embedded")) {
                baseMedia = new EmbeddedMedia();
            } else if (mediaType.equals("datasetview")) {
                baseMedia = new DatasetViewMedia();
            } else if (mediaType.equals("shellcommand")) {
                baseMedia = new ShellCommandMedia();
            } else if (mediaType.equals("audio")) {
                baseMedia = new AudioMedia();
            } else if (mediaType.equals("htmlpackage")) {
                baseMedia = new HtmlPackageMedia();
            } else {
                continue;
            }

            baseMedia.attach(this.player, this.container);
            baseMedia.initFromMedia(this, mediaId, mediaType, this.width, this.height, this.top, this.left, this.zIndex, duration, enableStat, mediaOptions);

            // Both date bounds use the "yyyy-MM-dd HH:mm:ss" pattern.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            // fromDt
            if (mediaElement.hasAttribute("fromDt")) {
                try {
                    baseMedia.setFromTime(DateTime.parse(mediaElement.getAttribute("fromDt"), fmt));
                } catch (Exception e) {
                    ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.ERROR, logTag, "setRegionData: Unable to parse fromDt: " + e.getMessage()));
                }
            }

            // toDt
            if (mediaElement.hasAttribute("toDt")) {
                try {
                    baseMedia.setToTime(DateTime.parse(mediaElement.getAttribute("toDt"), fmt));
                } catch (Exception e) {
                    ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.ERROR, logTag, "setRegionData: Unable to parse toDt: " + e.getMessage()));
                }
            }

            // check to see if this media is within its set time.
            if (!baseMedia.isActiveNow()) {
                ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, logTag, "setRegionData: media " + mediaId + " not in date, skipping."));
                continue;
            }

            // Mark the media as initialised
            baseMedia.markInitialised();

            if (!baseMedia.isInitialised()) {
                baseMedia.release();
            }

            // Handle child nodes
            for (int j = 0; j < audioNodes.size(); j++) {
                AudioMedia audio = new AudioMedia();
                audio.attach(this.player, this.container);
                audio.initFromParent(baseMedia, audioNodes.get(j));
                audio.markInitialised();

                if (audio.isInitialised()) {
                    baseMedia.addChild(audio);
                } else {
                    // If the media item isn't initialised, don't add it to our list
                    ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, "Region - setRegionData", "Child Audio Media not initialised. Parent: " + mediaId));
                }
            }

            audioNodes.clear();

            this.media.add(baseMedia);
        }

        // sequenceIndex is still -1 here, so this forces a preload of item 0 before the region has
        // started.
        if (this.media.size() > 0) {
            this.preLoadNextForced(true);
        }
    }

    /**
     * Init this region
     */
    void initBlank(Layout layout, String regionId, int width, int height, int top, int left, int zIndex) {
        this.layoutName = layout.describe();
        this.regionId = regionId;
        this.layout = layout;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.zIndex = zIndex;
        this.options = new MediaOptions();
    }

    /**
     * Adds some media into this Region
     *
     * @param baseMedia
     */
    void addMedia(BaseMedia baseMedia) {
        baseMedia.markInitialised();

        if (!baseMedia.isInitialised()) {
            baseMedia.release();
        }

        this.media.add(baseMedia);
    }

    void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    /**
     * Can this region run?
     */
    public Boolean canRun() {
        // A region with no media stops the whole layout from running.
        if (this.media.size() == 0) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, logTag, "Layout " + this.layout.getLayoutId() + " cannot run as it has a region without any media assigned"));
            return false;
        }

        Boolean isReady = true;

        // There is no early exit, so every item that is not ready gets its own log entry.
        for (BaseMedia baseMedia : media) {
            if (!baseMedia.isReady()) {
                ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, "canRun", baseMedia.getMediaId() + " in region " + this.regionId + " failed its \"Can Run\" test. It is a " + baseMedia.getMediaType()));
                isReady = false;
            }
        }

        return isReady;
    }

    /**
     * Start this Region
     * Start the first piece of media and pre-load the next
     */
    public void start() {
        this.started = true;
        AppLog.forTag(this.logTag).debug("start: %s, view index is %s", this.describe(), this.viewIndex);

        // Create a view stub
        createViewStub("region_start");

        // Moves sequenceIndex from -1 to 0 and starts the first item.
        this.startNextMedia();

        // If we have more than one, then pre-load next
        if (this.media.size() > 1) {
            this.preLoadNext();
        }
    }

    /**
     * Go to the next media
     *
     * @param immediate
     */
    public void transitionToNext(boolean immediate) throws Exception {
        // Must only be called after start(). Before that, sequenceIndex is -1 and get throws.
        final BaseMedia current = this.media.get(this.sequenceIndex);

        // Execute the transition out if we have one and only if immediate isn't true
        if (!immediate && options.has("transitionType") && current.hasView()) {
            // Create the animator set
            AnimatorSet animatorSet = options.createAnimator(this.layout.screenArea, current.getView(), null, "transitionType", "transitionDuration", "transitionDirection");

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    current.setStopping(false);

                    // Exit the region with a 200ms delay
                    new android.os.Handler().postDelayed(exitRunnable, 200);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    current.setStopping(true);
                }
            });

            animatorSet.start();

            // The stop-delay path also exits 200ms later. Only an immediate request, or stop delay
            // being off, exits synchronously.
            return;
        } else if (!immediate && XmdsConfig.isStopDelayEnabled()) {
            // No transition, exit with a delayed post 200ms later
            new android.os.Handler().postDelayed(exitRunnable, 200);
        } else {
            regionExit();
        }
    }

    /**
     * Pause this Region
     */
    void pause() {
        // Repeated pause calls are ignored, so the tick saved the first time is kept.
        if (isPaused()) {
            return;
        }

        try {
            // Capture the elapsed time of the current media
            BaseMedia current = media.get(this.sequenceIndex);
            // An expired item resumes from 0 rather than from its elapsed time.
            if (!current.isExpired()) {
                this.tick = current.getElapsedTime();
                AppLog.forTag(this.logTag).debug("pause: %s pause on sequence: %s, tick: %s.", describe(), this.sequenceIndex, this.tick);
            } else {
                this.tick = 0;
                AppLog.forTag(this.logTag).debug("pause: %s pause on sequence: %s, media expired.", describe(), this.sequenceIndex);
            }

            // Stop the current media
            stopWithTransition(current);

            // Advance the current sequence
            if (this.layout.getLayoutNode().advanceOnPause()) {
                this.sequenceIndex++;
                if (this.sequenceIndex + 1 > this.media.size()) {
                    this.sequenceIndex = 0;
                }
            }

            // Pre-load again straight afterwards
            preLoad(false, this.sequenceIndex);
            // Set only after everything above succeeds. If anything throws, the region stays
            // unpaused.
            setPaused(true);
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Unable to Pause Region: " + e.getMessage()));
        }
    }

    /**
     * Resume this region
     */
    void resume() {
        // The tick is truncated to int for start. A failed restart expires the region so the
        // layout can move on.
        if (isPaused()) {
            try {
                AppLog.forTag(this.logTag).debug("resume: %s, sequence: %s, tick: %s", describe(), this.sequenceIndex, this.tick);

                // Resume the media
                media.get(this.sequenceIndex).start((int) this.tick);
            } catch (Exception e) {
                // Something went wrong resuming this region - progress to next
                AppLog.forTag(this.logTag).info("resume: %s. Unable to Resume Region: %s", describe(), e.getMessage());

                setExpired(true);
                this.layout.notifyRegionExpired();
            }
        }

        // Cleared even when the region was not paused, or when the resume failed.
        setPaused(false);
    }

    /**
     * Destroy this region
     */
    void destroy() {
        // Expire all
        try {
            if (media != null) {
                // Expire each media item then remove it from the list
                for (BaseMedia baseMedia : media) {
                    baseMedia.release();
                }

                media.clear();
            }
        } catch (Exception e) {
            Log.e(this.logTag, "destroy: Possible Memory Leak, unable to Destroy Media: " + e.getMessage());
        }

        // We are required to detach the view stubs from their parents
        try {
            // The stub may already be gone or never added. That failure is ignored, and viewStub
            // is then left set.
            this.container.removeView(this.viewStub);
            this.viewStub = null;
        } catch (Exception e) {
            // This may not succeed. Its not the end of the world if it doesn't.
        }

        this.player = null;
        this.regionId = null;
        this.layout = null;
        this.media = null;
        // The region cannot be used after this. Fields are nulled, and a second destroy throws at
        // options.release().
        this.options.release();
        this.options = null;
    }

    /**
     * Media has finished.
     * Are we next, or are we the last region in the layout?
     * If not, figure out which media should play next
     *
     * @throws Exception
     */
    public synchronized void mediaExpired() throws Exception {
        AppLog.forTag(this.logTag).debug("mediaExpired: %s, sequence is %s", this.describe(), this.sequenceIndex);

        // Don't move on if the layout says so
        if (layout.notifyLayoutEnded()) {
            AppLog.forTag(this.logTag).debug("mediaExpired: %s, notify Region Played is true, not moving on.", this.describe());
            return;
        }

        // If we only have one and are not looping, we have finished
        if (media.size() == 1 && options.getOption("loop", "0").equals("0")) {
            // We have finished, unless the Layout is an action with plays left: then play it again
            setExpired(true);
            if (!this.layout.notifyRegionExpired() && this.layout.getLayoutNode().isAction()) {
                media.get(0).stop();
                media.get(0).start(0);
            }
            return;
        }

        // If this was the last media, expire this region
        if (this.sequenceIndex + 2 > media.size()) {
            // Expire this region
            AppLog.forTag(this.logTag).debug("mediaExpired: %s, this Region has expired.", this.describe());
            setExpired(true);

            // Notify the layout
            if (this.layout.notifyRegionExpired()) {
                AppLog.forTag(this.logTag).debug("mediaExpired: %s, the whole Layout has expired, doing nothing.", this.describe());
                return;
            } else {
                AppLog.forTag(this.logTag).debug("mediaExpired: %s, the Layout has not expired, will continue.", this.describe());
            }
        }

        // Get the current media
        final BaseMedia baseMedia = media.get(this.sequenceIndex);

        // If we have animations here then
        if (baseMedia.getOptions().has("transOut") && baseMedia.hasView()) {
            stopWithTransition(baseMedia);
        } else {
            try {
                // Call stop on this media item
                if (XmdsConfig.isStopDelayEnabled()) {
                    baseMedia.setStopping(true);
                    new android.os.Handler().postDelayed(baseMedia::stop, 300);
                }

                // Switch to the next media item (if we are not paused)
                switchMedia();
            } catch (Exception e) {
                AppLog.forTag(this.logTag).error("Exception calling stop. e = %s", e.getMessage());
            }
        }
    }

    /**
     * Stop the media with a transition on it
     *
     * @param baseMedia
     */
    private void stopWithTransition(final BaseMedia baseMedia) throws Exception {
        // If we are performing a transition then do so
        if (baseMedia.getOptions().has("transOut") && baseMedia.hasView()) {
            baseMedia.setStopping(true);

            // Create the animator set based on the defined options
            AnimatorSet animatorSet = baseMedia.getOptions().createAnimator(this.layout.screenArea, baseMedia.getView(), null, "transOut", "transOutDuration", "transOutDirection");

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        AppLog.forTag(logTag).info("stopWithTransition: Animation ended calling stop. %s", describe());
                        baseMedia.stop();
                    } catch (Exception e) {
                        AppLog.forTag(logTag).error("Exception calling stop on Animation End. Possible Memory Leak. e = %s", e.getMessage());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Do nothing
                }

                // The next item starts 10ms after the outgoing transition begins, so the two
                // overlap. If the region was paused, the transition is cancelled and nothing new
                // starts.
                @Override
                public void onAnimationStart(Animator animation) {
                    if (isPaused()) {
                        animation.cancel();
                    } else {
                        // Call start of the next
                        new android.os.Handler().postDelayed(switchRunnable, 10);
                    }
                }
            });

            animatorSet.start();

            return;
        }

        // Call stop on this
        baseMedia.stop();
    }

    /**
     * Switch to the next media element
     */
    private void switchMedia() {
        // Bail w/o switching media if we are "paused"
        if (isPaused()) {
            AppLog.forTag(this.logTag).debug("switchMedia: paused, do not switch. %s", this.describe());
            return;
        }

        try {
            // Get the current media
            BaseMedia baseMedia = media.get(this.sequenceIndex);

            // Prepare the next media item
            startNextMedia();

            // Call stop on this one (if it hasn't called it already with a transition
            if (!baseMedia.isStopping()) {
                baseMedia.stop();
            }

            // Trigger the pre-load for the next after this
            preLoadNext();

            // LayoutEndEvent is posted on every media change when the layout asks for media-change
            // notifications.
            if (this.layout.getLayoutNode().notifyMediaChange) {
                EventBus.getDefault().post(new LayoutEndEvent());
            }
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Exception switching media at sequence: " + this.sequenceIndex + ". " + e.getMessage()));

            // Any failure while switching expires the region instead of leaving it stuck on a
            // stopped item.
            setExpired(true);
            this.layout.notifyRegionExpired();
        }
    }

    /**
     * Whole of the region has finished
     */
    private void regionExit() {
        try {
            // The started check keeps this from indexing with -1 before start(). The media still
            // gets released.
            if (this.started) {
                // Call stop on the current one
                try {
                    // Get the current media
                    media.get(this.sequenceIndex).stop();
                } catch (Exception e) {
                    ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Exception stopping media in reqion exit at sequence: " + this.sequenceIndex + ". " + e.getMessage()));
                }
            }

            // Make sure all media is released
            for (BaseMedia baseMedia : media) {
                try {
                    baseMedia.release();
                } catch (Exception e) {
                    ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Exception cleaning up media in regionExit: " + e.getMessage()));
                }
            }

            if (media != null) {
                media.clear();
            }

            // Get ready to start again
            this.started = false;

            // Notify the layout
            this.layout.notifyRegionExited();
        } catch (Exception e) {
            // Not going to handle a bad exit
        }
    }

    // Stop this region
    public void stop() {
        regionExit();
    }

    /**
     * Pre-Load the next media
     */
    private void preLoadNext() {
        // Index wrapping is left to preLoad.
        preLoad(false, this.sequenceIndex + 1);
    }

    private void preLoadNextForced(boolean force) {
        preLoad(force, this.sequenceIndex + 1);
    }

    private void preLoad(boolean force, int sequenceIndex) {
        try {
            AppLog.forTag(this.logTag).debug("preLoadNext: %s, sequence = %s. force = %s", this.describe(), sequenceIndex, force);

            // If we aren't started we ignore
            if (!this.started && !force) {
                return;
            }

            final int triggerIndex = sequenceIndex;

            // The stub is created on the UI thread. triggerIndex is the unwrapped index and is
            // used only in the trigger label.
            this.player.runOnUiThread(() -> onPreLoad(triggerIndex));

            // Now we can preload
            if (sequenceIndex + 1 > this.media.size()) {
                sequenceIndex = 0;
            }

            if (media.get(sequenceIndex).isInitialised()) {
                media.get(sequenceIndex).preLoad();
            } else {
                AppLog.forTag(logTag).debug("preLoadNext: %s, media not initialised.", describe());
            }
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Exception pre-loading media: " + e.getMessage()));
        }
    }

    private void onPreLoad(int triggerIndex) {
        // Create a View Stub
        createViewStub("pre_load_" + triggerIndex);
    }

    /**
     * Start the next media item in sequence
     */
    private void startNextMedia() {
        // A success counts one try. A failure counts one, or two when there is only one item.
        // Example: a single failing item gives up after one attempt. Three failing items make four
        // attempts before the layout is told, so one item is tried twice.
        int tries = 0;
        boolean mediaStarted = false;

        while (!mediaStarted) {
            // Increment the sequence index
            this.sequenceIndex++;

            // Looping around
            if ((this.sequenceIndex + 1) > this.media.size()) {
                this.sequenceIndex = 0;
            }

            // A queued jump replaces the wrapped index and is then cleared. It is applied only
            // once.
            if (this.pendingSequence != -1) {
                this.sequenceIndex = this.pendingSequence;
                this.pendingSequence = -1;
            }

            try {
                // Get the current media, and call start on this one
                BaseMedia currentMedia = media.get(this.sequenceIndex);

                // Sync events fire only when there is no explicit sync delay.
                if (this.syncEnabled && this.syncDelay == 0) {
                    long ms = 0;

                    // No delay on the first media unless this region has expired
                    if (!isExpired() && this.sequenceIndex == 0) {
                        ms = 0;
                    } else {
                        ms = PlayerClock.getSyncStartDelay();
                    }

                    // Calculate the absolute time when we want this media to start
                    long offset = SystemClock.uptimeMillis() + ms;

                    // Fire the sync event with the offset time
                    try {
                        EventBus.getDefault().post(new SyncEvent(layout.getLayoutNode().syncKey, layout.getDuration(), layout.getLayoutId(), regionId, this.sequenceIndex, offset));
                    } catch (NumberFormatException ex) {
                        ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Cant sync event with a string based mediaId"));
                    }

                    if (ms > 0) {
                        currentMedia.startWithDelay(ms);
                    } else {
                        currentMedia.start(0);
                    }
                } else {
                    currentMedia.start(0);
                }

                mediaStarted = true;
                tries++;
            } catch (Exception e) {
                ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "Exception starting media: " + e.getMessage()));

                if (media.size() > 1) {
                    tries++;
                } else {
                    tries += 2;
                }
            }

            // Only the layout is notified. The region's own expired flag is not set here.
            if (tries > media.size()) {
                this.layout.notifyRegionExpired();
                break;
            }
        }
    }

    /**
     * Set Expired
     *
     * @param value
     */
    public void setExpired(Boolean value) {
        this.expired = value;
    }

    /**
     * Is Expired?
     */
    public boolean isExpired() {
        return this.expired;
    }

    /**
     * Is Started?
     */
    public Boolean isStarted() {
        return this.started;
    }

    /**
     * Bring to Front
     */
    public void bringToFront() {
        // There is no current view until start() has run.
        if (!this.started) {
            return;
        }

        try {
            if (media.get(this.sequenceIndex).hasView()) {
                media.get(this.sequenceIndex).getView().bringToFront();
                this.container.requestLayout();
            }
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "bringToFront: " + e.getMessage()));
        }
    }

    /**
     * Resize
     */
    public void resize(int width, int height, int top, int left) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        try {
            // Every item gets the new bounds, so items not yet shown start at the new size. Only
            // the visible item is laid out again.
            for (BaseMedia baseMedia : media) {
                baseMedia.setBounds(width, height, top, left);
            }

            if (this.started && media.get(sequenceIndex).hasView()) {
                media.get(sequenceIndex).updateLayoutParams();
                this.container.requestLayout();
            }
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.WARNING, this.logTag, "resize: " + e.getMessage()));
        }
    }

    /**
     * Queues a jump to sequence, taken when the current item next advances. newExpiry ends the
     * current item early. sequence is not checked against the list size here.
     */
    public void changeToSequence(int sequence, long newExpiry) {
        // Set the expired flag to false on this and all subsequent
        if (!isExpired()) {
            for (int i = sequence; i < this.media.size(); i++) {
                this.media.get(i).setExpired(false);
            }

            // Jumping from item 0 to item 0 needs no pending index.
            if (this.sequenceIndex == 0 && sequence == 0) {
                return;
            }
        }

        this.pendingSequence = sequence;

        // Pre-load this media item
        if (this.sequenceIndex != this.pendingSequence) {
            preLoad(false, this.pendingSequence);
        }

        // Set the new expiry time for the current media
        try {
            this.media.get(this.sequenceIndex).setExpiryTime(newExpiry);
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(this.player.getApplicationContext(), LogMessage.ERROR, this.logTag, "changeToSequence: Exception expiring media: " + e.getMessage()));
            // If the current item cannot be re-timed, the jump is dropped and play carries on in
            // order.
            this.pendingSequence = -1;
        }
    }

    public void setSyncDelay(int delay) {
        // A non-zero delay also stops startNextMedia from firing sync events.
        this.syncDelay = delay;

        for (BaseMedia b : media) {
            b.setTimeoutDelay(delay);
        }
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    /**
     * Kept as fields so the same instances are posted each time.
     */
    private final Runnable switchRunnable = this::switchMedia;

    private final Runnable exitRunnable = this::regionExit;
}
