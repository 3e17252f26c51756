package uk.org.galrivio.player;

import android.graphics.Color;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import de.greenrobot.event.EventBus;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.events.LayoutDurationEvent;
import uk.org.galrivio.events.InterruptEndEvent;
import uk.org.galrivio.events.LayoutExpiredEvent;
import uk.org.galrivio.events.MediaStatEvent;
import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.media.ImageMedia;
import uk.org.galrivio.media.MediaOptions;
import uk.org.galrivio.media.TextMedia;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.LayoutLogTask;
import uk.org.galrivio.xmds.Licensing;
import uk.org.galrivio.xmds.XmdsConfig;

public class Layout
{
    public final String tag="XFA:Layout";
    // Layout Properties
    private final Object lock = new Object();
    /**
     * This gives a value from 20 to 10019. It tells instances apart in logs and stat ids, but it
     * is not guaranteed to be unique.
     */
    private final int instanceId = new Random().nextInt(10000) + 20;
    private AbsoluteLayout layout; // The android layout object we add regions too
    private String fileName; // The file name of this layout
    private int layoutId; // The ID of the layout
    private ScheduleItem layoutNode; // The associated layout schedule node
    private boolean loaded = false;
    private boolean stopping = false; // Are we currently working through stopping all regions
    private boolean paused = false;
    private boolean reporting = false;
    private boolean expired = false;
    private boolean destroyed = false;
    protected int width = 0, height = 0, offsetY = 0, offsetX = 0, zIndex = 0;
    protected String bgColor;
    protected String backgroundImage;
    public double scale = 1;
    public long modifiedTime = 0;
    protected ArrayList<Region> regions = new ArrayList<>();
    protected boolean statEnabled = true;
    protected Player player;
    public LayoutParams screenArea;

    /**
     * Construct a new Layout, with a reference to the player, the parent screen area defining
     * its placement on the size of the screen and a reference to the scheduled item of this layout
     * @param c The player
     * @param a The Layout area defining scaling and placement on the screen
     * @param n The scheduled item details for this layout
     * @param l The layout on which to place itself when it wishes to load/start etc
     */
    public Layout(Player c, LayoutParams a, ScheduleItem n, AbsoluteLayout l)
    {
        player = c;

        // grab details from the scheduled item.
        screenArea = a;
        layoutId = n.layoutId;
        fileName = n.layoutFile;
        // Save the schedule
        layoutNode = n;
        // Save the layout
        layout = l;
    }

    String describe() {
        return "instanceId: " + instanceId + ", layoutId: " + getLayoutId();
    }

    public int getLayoutId()
    {
        return layoutId;
    }

    public int getDuration()
    {
        return layoutNode.duration;
    }

    public ScheduleItem getLayoutNode()
    {
        return layoutNode;
    }
    
    public boolean isDefaultLayout()
    {
        return (fileName.equals("0.xlf"));
    }

    public void load() throws Exception
    {
        try
        {
            FileInputStream inFile;

            // Store the modified time
            File fn = PlayerReporter.getFile(player, fileName);
            modifiedTime = fn.lastModified();

            inFile = PlayerReporter.getInstance(player).openFile(player, fileName);

            // Create a new document builder factory.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc;
            try {
                doc = builder.parse(new InputSource(inFile));
            } finally {
                inFile.close();
            }

            Element root = doc.getDocumentElement();

            // store the layout width and height
            width = Integer.parseInt(root.getAttribute("width"));
            height = Integer.parseInt(root.getAttribute("height"));
            // background colour of the Layout
            bgColor = root.getAttribute("bgcolor");
            // background image of the Layout
            backgroundImage = root.getAttribute("background");
            // A missing zindex gives "" and parseInt throws, so the Layout falls back to -1. The
            // background region uses this value, so by default it sorts below regions, whose
            // default index is 1 or more.
            try {
                zIndex = Integer.parseInt(root.getAttribute("zindex"));
            } catch (Exception ignored) {
                zIndex = -1;
            }

            // This must run after width and height are parsed and before any region or background
            // is built, because they read scale, offsetX and offsetY.
            this.calculateScale();

            // is this layout stats enabled
            if (root.hasAttribute("enableStat")) {
                if (root.getAttribute("enableStat").equals("0"))
                    statEnabled = false;
            }

            // default layout style
            if (bgColor.equals("")) {
                // if the layout background color is unspecified then make it Black.
                bgColor = "#000000";
            }

            // This runs before the background check below so that a fallback background from the
            // settings is picked up by addBackgroundRegion.
            if (this.isDefaultLayout()) {
                this.applyFallbackStyle();
            }

            // background image if specified
            if (!backgroundImage.equals("")) {
                // add the background included above to a new region!
                this.addBackgroundRegion();
            }
            
            // Get a list of <region> elements
            NodeList regionsNode = doc.getElementsByTagName("region");

            // Any failure from here on, including a Layout with no regions, invalidates the file,
            // leaves loaded false and is rethrown with a generic message. The original message
            // reaches only the error log.
            if (regionsNode.getLength() == 0) {
                throw new Exception("Unable to create Layout without any Regions");
            }

            int z = 0;
            while (z < regionsNode.getLength())
            {
                if (XmdsConfig.isRegionLimitEnabled() && z + 1 > XmdsConfig.getMaxRegions()) {
                    AppLog.forTag(tag).warn("Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].", this.getLayoutId(), z + 1, XmdsConfig.getMaxRegions());
                    break;
                }

                Node current = regionsNode.item(z);

                // Check what we have
                if (!(current instanceof Element)) {
                    z++;
                    continue;
                }

                // Create a new RegionObject
                Element current_element = (Element) current;

                // Region geometry is scaled with floor, then shifted by the centring offsets when
                // passed on. For example, width 500 at scale 1.08 gives 540.
                int regionWidth = (int) Math.floor(Double.parseDouble(current_element.getAttribute("width")) * scale);
                int regionHeight = (int) Math.floor(Double.parseDouble(current_element.getAttribute("height")) * scale);
                int top = (int) Math.floor(Double.parseDouble(current_element.getAttribute("top")) * scale);
                int left = (int) Math.floor(Double.parseDouble(current_element.getAttribute("left")) * scale);

                // Store the actual (not scaled) width and height
                int originalWidth = (int) Math.floor(Double.parseDouble(current_element.getAttribute("width")));
                int originalHeight = (int) Math.floor(Double.parseDouble(current_element.getAttribute("height")));

                // Check for 0 width or height regions in the Layout
                if (regionWidth == 0) {
                    regionWidth = 10;
                    originalWidth = 10;
                }

                if (regionHeight == 0) {
                    regionHeight = 10;
                    originalHeight = 10;
                }

                int regionZIndex;
                try {
                    regionZIndex = Integer.parseInt(current_element.getAttribute("zindex"));
                } catch (Exception e) {
                    // Regions without a usable zindex take their document position (1, 2, 3...),
                    // so they keep document order after the sort.
                    regionZIndex = z + 1;
                }

                Region region = new Region(player, layout);

                String name = current_element.getAttribute("id");
                region.loadFromXml(this, name, regionWidth, regionHeight, top + this.offsetY, left + this.offsetX, regionZIndex, current_element.getElementsByTagName("media"), current_element.getElementsByTagName("options"), originalWidth, originalHeight);

                // Add the region to the collection
                regions.add(region);

                z++;
            }

            // The licensing notice is added only to the default Layout, after the loop, so that it
            // is included in the sort.
            if (this.isDefaultLayout() && Licensing.getState(player) == 3) {
                // this is the default layout, and we have a status showing the fact we are not ready
                this.addNoticeRegion(z + 1);
            }

            // Ascending z order. Collections.sort is stable, so regions with equal zindex,
            // including the background region added first, keep their insertion order.
            Collections.sort(regions, new Comparator<Region>() {
                public int compare(Region o1, Region o2) {
                    return compareRegions(o1, o2);
                }

                public int compareRegions(Region r1, Region r2) {
                    return Integer.compare(r1.getZIndex(), r2.getZIndex());
                }
            });

            {
                // View indexes follow the sorted order, 0 for the lowest zindex.
                int ind = 0;
                for (Region region : regions) {
                    region.setViewIndex(ind);
                    ind++;
                }
            }

            loaded = true;
        }
        catch(Exception ex)
        {
            ErrorLogger.queue(new LogMessage(player.getApplicationContext(), tag, "Construct Layout " + this.describe() + ". E = " + ex.getMessage()));
            PlayerReporter.getInstance(player).invalidateFile(fileName);

            loaded = false;
            throw new Exception("Unable to create layout");
        }
    }

    public LayoutParams getArea()
    {
        return new LayoutParams(offsetY, offsetX, width, height);
    }

    public void setArea(LayoutParams a)
    {
        screenArea = a;
        this.calculateScale();

        for (Region region : regions) {
            region.resize(width, height, offsetY, offsetX);
        }
    }

    /**
     * Calculate the scaling factors for the current layout on the given screen
     */
    private void calculateScale() {
        // Calculate the scale based on the current screen dimensions
        scale = Math.min(this.screenArea.getWidth() / (double) this.width, this.screenArea.getHeight() / (double) this.height);
        if (scale == 0) {
            scale = 1;
        }
        // Scale the width/height of the Layout
        this.width *= scale;
        this.height *= scale;

        int ydifferenceDivided = 0;
        int xdifferenceDivided = 0;
        try {
            // The leftover space is split evenly to centre the Layout. In the 1920x1080 example, x
            // = |1920 - 1080| / 2 = 420, y = 0, and then the screen area's own left and top are
            // added.
            xdifferenceDivided = Math.abs(this.screenArea.getWidth() - this.width);
            ydifferenceDivided = Math.abs(this.screenArea.getHeight() - this.height);

            if (xdifferenceDivided != 0) {
                xdifferenceDivided /= 2;
            }
            if (ydifferenceDivided != 0) {
                ydifferenceDivided /= 2;
            }
        } catch (Exception e) {
            xdifferenceDivided = 0;
        }

        // Centre the layout within the screen area
        this.offsetY = ydifferenceDivided + this.screenArea.top;
        this.offsetX = xdifferenceDivided + this.screenArea.left;
    }

    public void addBackgroundRegion()
    {
        Region region = new Region(player, layout);
        region.initBlank(this, "background", this.width, this.height, this.offsetY, this.offsetX, this.zIndex);

        // Fully fill the region with a single option
        MediaOptions options = new MediaOptions();
        options.set("uri", this.backgroundImage);
        options.set("scaleType", "stretch");

        // Create an image media node to store the image and image options.
        ImageMedia media = new ImageMedia();
        media.attach(player, layout);

        // Give that media node all the relevant region/media properties and options.
        media.initFromMedia(region, "background", "image", this.width, this.height, this.offsetY, this.offsetX, this.zIndex, 5, false, options);

        // Add the media to the region
        region.addMedia(media);

        // Add the region to the list of regions
        this.regions.add(region);
    }

    private void addNoticeRegion(int zIndex) {
        Region region = new Region(player, layout);
        // The notice band is 100 pixels high and sits directly above the vertical centre, spanning
        // the full scaled width.
        region.initBlank(this, "notice", this.width, 100, (this.height / 2) - 100, 0, 1);

        // Fully fill the region with a single option
        MediaOptions options = new MediaOptions();
        options.set("scaleFactor", scale + "");
        options.set("originalWidth", this.width + "");
        options.set("originalHeight", this.height + "");
        options.set("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>This client is not licenced. Please contact your provider for instructions.</div>");

        // Create a text media node to store the text and text options.
        TextMedia media = new TextMedia();
        media.attach(player, layout);
        media.initFromMedia(region, "notice", "text", this.width, 100, (this.height / 2) - 100, zIndex, 1, 30, false, options);

        // Add the media to the region
        region.addMedia(media);

        // Add the region to the list of regions
        this.regions.add(region);
    }

    /**
     * A Layout that failed or never ran load is never ready. Otherwise every region must report
     * that it can run.
     */
    public Boolean isReady()
    {
        // Check to see if this particular layout is ready
        if (!loaded)
            return false;

        Boolean ready = true;

        // Check all the regions are ready
        for (Region region : regions)
        {
            if (!region.canRun())
                ready = false;
        }

        return ready;
    }

    /**
     * Start this Layout
     */
    public void start()
    {
        // Log the start time of this layout for later statistical purposes.
        beginPlayStat();

        // Set up anything necessary for this layout to run
        setStopping(false);

        // Reset the paused state of this layout
        setPaused(false);

        // if we have a background colour, set it
        if (!getLayoutNode().isOverlay && !bgColor.equals(""))
        {
            try
            {
                // Color.parseColor accepts #RRGGBB or #AARRGGBB but not #RGB, so #FFF is expanded
                // to #FFFFFF. The result is written back to bgColor, so later starts skip this
                // step. An unparsable colour falls back to black.
                if (bgColor.length() == 4)
                {
                    // 3 digit with a # e.g. #FFF, expanded to 6 digits
                    bgColor = "#" + bgColor.charAt(1) + bgColor.charAt(1) + bgColor.charAt(2) + bgColor.charAt(2) + bgColor.charAt(3) + bgColor.charAt(3);
                }
                layout.setBackgroundColor(Color.parseColor(bgColor));
            }
            catch (Exception e)
            {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), "start", e.getMessage()));

                layout.setBackgroundColor(Color.BLACK);
            }
        }

        // Start all the regions
        for (Region region : regions)
        {
            region.start();
        }

        // Log out the layout
        if (XmdsConfig.isLayoutReportingEnabled() && !getLayoutNode().reportsDuration() && !getLayoutNode().isOverlay)
        {
            ErrorLogger.queue(new LayoutLogTask(player.getApplicationContext(), layoutId));
        }
    }

    /**
     * Stop this Layout
     */
    public void stop(boolean nextLayoutPreparing)
    {
        AppLog.forTag(tag).debug("stop: layoutId: %s, display manager stopping: %s, layout stopping: %s", this.describe(), nextLayoutPreparing, this.isStopping());
        // The stopping flag makes repeated stop calls no-ops until start or destroyNow clears it.
        if (this.isStopping()) {
            AppLog.forTag(tag).debug("stop: Already stopping for %s", this.describe());
            return;
        }
        if (isDestroyed()) {
            AppLog.forTag(tag).debug("stop: Already stopped and destroyed for %s", this.describe());
            return;
        }
        this.setStopping(true);
        // endPlayStat returns 0 when no play span is open, for example after pause has already
        // closed it. This means the duration event is never sent twice for one span.
        int statDuration = endPlayStat();
        if (getLayoutNode().reportsDuration() && statDuration != 0) {
            // send an aggregate layout statistic now
            EventBus.getDefault().post(new LayoutDurationEvent(getLayoutNode().eventId, statDuration, getLayoutId(), "stop"));
        }
        // try to transition each region to the next created layout; the last region to exit
        // destroys the Layout, which empties regions, so a copy is walked
        for (Region region : new ArrayList<>(regions)) {
            try {
                // If a region cannot transition, it is stopped directly so that one failing region
                // does not block the rest.
                region.transitionToNext(nextLayoutPreparing);
            } catch (Exception e) {
                AppLog.forTag(tag).debug("Exception stopping region: %s", e.getMessage());
                region.stop();
            }
        }
    }

    public void setPaused(boolean isPaused)
    {
        synchronized (lock) {
            paused = isPaused;
        }
    }

    /**
     * Pause this Layout/Regions
     */
    void pause()
    {
        AppLog.forTag(tag).verbose("pause: %s", this.describe());
        for (Region region : regions)
        {
            try
            {
                region.pause();
            }
            catch (Exception e)
            {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "Exception pausing region: " + region.regionId + ". " + e.getMessage()));
            }
        }

        setPaused(true);
        setReporting(false);

        // Pausing closes the current play span. resume opens a new one, so paused time is not
        // counted.
        int statDuration = endPlayStat();
        if (getLayoutNode().reportsDuration() && statDuration != 0) {
            AppLog.forTag(tag).verbose("pause: reporting play duration of %s seconds for %s", statDuration, describe());
            // send an aggregate layout statistic now
            EventBus.getDefault().post(new LayoutDurationEvent(getLayoutNode().eventId, statDuration, getLayoutId(), "pause"));
        }
        AppLog.forTag(tag).verbose("pause: %s finished", describe());
    }

    /**
     * Resume this Layout/Regions
     */
    void resume() {
        AppLog.forTag(tag).verbose("resume: %s", this.describe());
        for (Region region : regions) {
            try {
                region.resume();
            } catch (Exception e) {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "Exception resuming region: " + region.regionId + ". " + e.getMessage()));
            }
        }
        setPaused(false);
        setReporting(false);
        beginPlayStat();
    }

    /**
     * Destroy this layout.
     * Stop handling messages related to it.
     * Release any resources
     */
    void destroy() {
        AppLog.forTag(tag).debug("destroy: %s", this.describe());
        // destroyNow clears player, so a second destroy takes this branch and only marks the
        // Layout destroyed.
        Player p = player;
        if (p == null) {
            AppLog.forTag(tag).verbose("destroy: %s, player null.", this.describe());
            this.setStopping(false);
            this.markDestroyed();
            return;
        }
        // Region teardown is posted to the UI thread. The Layout stays not destroyed until that
        // runs.
        p.runOnUiThread(this::destroyNow);
    }

    private void destroyNow() {
        AppLog.forTag(tag).verbose("destroy: %s, in main thread.", this.describe());
        // Stop the regions
        for (Region region : regions) {
            try {
                region.destroy();
            } catch (Exception e) {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, tag, "Exception stopping region: " + region.regionId + ". " + e.getMessage()));
            }
        }
        setStopping(false);

        // From here regions is null. hasActiveRegion and isPaused check destroyed first for this
        // reason.
        regions.clear();
        regions = null;
        // Release any resources

        this.player = null;
        this.screenArea = null;

        fileName = null;
        bgColor = null;
        backgroundImage = null;

        // Allow the layout to stop us
        this.markDestroyed();
    }

    void setReporting(boolean r) {
        synchronized (lock) {
            this.reporting = r;
        }
    }

    private boolean isReporting() {
        synchronized (lock) {
            return reporting;
        }
    }

    /**
     * This locks on the instance, while the flags below use the separate lock object. An event is
     * sent only while reporting is on, and pause and resume always turn it off.
     */
    synchronized Boolean notifyLayoutEnded() {
        if (getLayoutNode().reportsDuration() && isReporting()) {
            EventBus.getDefault().post(new InterruptEndEvent(false));
            return true;
        }
        return false;
    }

    /**
     * The return value is true only for a non-overlay whose regions have all expired and whose
     * action, if any, allows continuing. The expired event additionally needs a started region and
     * no stop in progress.
     */
    Boolean notifyRegionExpired() {
        synchronized (this) {
            AppLog.forTag(tag).verbose("notifyRegionExpired: %s", describe());
            boolean allRegionsExpired = true;
            for (Region region : regions) {
                if (!region.isExpired())
                    allRegionsExpired = false;
            }
            boolean continueRunning = true;
            if (this.layoutNode.isAction()) {
                AppLog.forTag(tag).verbose("notifyRegionExpired: %s, this is an action: %s", describe(), this.layoutNode.actionType);

                // if we are an action then execute it
                continueRunning = this.player.actionHandler.isActionFulfilled(this.layoutNode);
            }

            if (continueRunning && allRegionsExpired && this.hasActiveRegion() && !isStopping()) {
                EventBus.getDefault().post(new LayoutExpiredEvent(this.layoutId, this.layoutNode));
            }
            return (!layoutNode.isOverlay && allRegionsExpired && continueRunning);
        }
    }

    /**
     * Once no region is started, the Layout destroys itself.
     */
    synchronized void notifyRegionExited() {
        AppLog.forTag(tag).verbose("notifyRegionExited: %s", describe());
        if (!this.hasActiveRegion()) {
            this.destroy();
        }
    }

    /**
     * Factory method to create and load a layout from the current schedule item
     * @param p The player
     * @param area The Layout area that this layout will scale to
     * @param l The layout to load the layout into
     * @return the loaded layout
     * @throws Exception if the layout could not be loaded
     */
    static Layout create(Player p, LayoutParams area, AbsoluteLayout l) throws Exception {
        Layout layout = new Layout(p, area, ScheduleItem.createDefault(), l);
        layout.load();
        return layout;
    }
    /**
     * Apply a style to the fallback layout to inform the user why its being displayed.
     */
    private void applyFallbackStyle() {
        // The fallback Layout never records stats.
        this.statEnabled = false;

        // have we specified a fallback background in the settings?
        if (!XmdsConfig.getFallbackBackground().equals("")) {
            this.backgroundImage = XmdsConfig.getFallbackBackground();
        }
    }

    @Override
    public String toString()
    {
        return "Layout: " + String.valueOf(layoutId);
    }

    public boolean hasActiveRegion() {
        // Regions are scanned while holding the lock. A destroyed Layout never reports an active
        // region.
        synchronized (lock) {
            if (this.destroyed)
                return false;

            boolean hasActiveRegion = false;
            for (Region region : regions) {
                if (region.isStarted())
                    hasActiveRegion = true;
            }
            return hasActiveRegion;
        }
    }

    private void setStopping(boolean s)
    {
        synchronized (lock) {
            stopping = s;
        }
    }

    public boolean isStopping()
    {
        synchronized (lock) {
            return stopping;
        }
    }

    boolean isPaused()
    {
        synchronized (lock) {
            if (destroyed) return false;
            return paused;
        }
    }

    private void markDestroyed()
    {
        synchronized (lock) {
            destroyed = true;
        }
    }

    boolean isDestroyed()
    {
        synchronized (lock) {
            return destroyed;
        }
    }

    void resetRegions() {
        for (Region region : regions) {
            region.bringToFront();
        }
    }

    void setRegionTime(String regionId, int mediaIndex, long seekTime) {
        // The seek time is shifted by the player's time offset before it is applied. Only the
        // first region with a matching id is changed.
        long offsetTime = seekTime + PlayerClock.getClockOffset();
        for (Region r : regions) {
            if (r.regionId.equals(regionId)) {
                r.changeToSequence(mediaIndex, offsetTime);
                return;
            }
        }
    }

    public boolean isExpired() {
        return expired;
    }

    public void expire() {
        this.expired = true;

        // speed up all region removals
        for (Region r : regions) {
            r.setSyncDelay(10000);
        }
    }

    // stat management
    private LocalDateTime playStart;
    private void beginPlayStat() {
        playStart = LocalDateTime.now();
        // send a layout play statistic now to indicate we have started this layout
        MediaStatEvent m = new MediaStatEvent(MediaStatEvent.START, statEnabled);
        // The stat id is "L" followed by describe(), for example "LinstanceId: 523, layoutId: 7".
        // Start and end use the same id.
        String mediaId = "L" + this.describe();
        m.setMedia(mediaId, getDuration(), getLayoutId());
        EventBus.getDefault().post(m);
    }

    private int endPlayStat() {
        int statDuration = 0;
        // The stat is only closed once, because playStart is cleared here and a second call
        // returns 0 without sending anything.
        if (playStart != null) {
            statDuration = Seconds.secondsBetween(playStart, LocalDateTime.now()).getSeconds();
            playStart = null;
            MediaStatEvent m = new MediaStatEvent(MediaStatEvent.END, statEnabled);
            String mediaId = "L" + this.describe();
            m.setMedia(mediaId, getDuration(), getLayoutId());
            EventBus.getDefault().post(m);
        }
        return statDuration;
    }
}
