/*
 * Rebuilds the schedule from schedule.xml on each assessment. The first default element and each
 * layout and overlay element become ScheduleItems, and layouts and overlays are kept only inside
 * their date window. Normal layouts are then cut down to their highest priority, and ready layout
 * change actions replace them. The result is posted on the EventBus only when it differs from the
 * caller's lists, while the default item is posted on every run that reads without error.
 */
package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.events.LayoutChangeAction;
import uk.org.galrivio.events.ScheduleChangeNotifyEvent;
import uk.org.galrivio.events.ScheduleDefaultChangeNotifyEvent;
import uk.org.galrivio.log.LogMessage;
import uk.org.galrivio.xmds.ErrorLogger;

/**
 * Reads the library's schedule.xml and works out what plays now:
 * <pre>
 * &lt;schedule&gt;&lt;default file="5"/&gt;
 *   &lt;layout file="7" scheduleid="12" campaignid="0" priority="0" fromdt="2024-01-01 00:00:00"
 *     todt="2030-01-01 00:00:00" duration="60" shareOfVoice="0" syncKey="" syncFile="" notifyMediaChange="0"/&gt;
 *   &lt;overlays&gt;&lt;overlay file="9" .../&gt;&lt;/overlays&gt;
 * &lt;/schedule&gt;
 * </pre>
 * A layout with a share of voice (seconds an hour) is an interrupt item.
 */
public class ScheduleManager {
    /**
     * The dates carry no zone, so they parse in the device's default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    private final Context context;

    public ScheduleManager(Context context) {
        this.context = context;
    }

    /**
     * Posts the schedule in force now when it differs from the one given, and the default item.
     */
    public void assessSchedule(ArrayList<ScheduleItem> normal, ArrayList<ScheduleItem> overlays, ArrayList<LayoutChangeAction> actions, int currentLayoutId, ArrayList<ScheduleItem> interrupts) {
        ArrayList<ScheduleItem> newNormal = new ArrayList<>();
        ArrayList<ScheduleItem> newInterrupts = new ArrayList<>();
        ArrayList<ScheduleItem> newOverlays = new ArrayList<>();
        ScheduleItem defaultItem = null;
        // With no schedule file, the hash and all the lists stay empty, so a non-empty current
        // schedule is reported as changed to empty.
        String hash = "";

        try {
            File file = PlayerReporter.getFile(context, "schedule.xml");
            if (file.exists()) {
                hash = Files.asByteSource(file).hash(Hashing.md5()).toString();
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

                NodeList defaults = root.getElementsByTagName("default");
                if (defaults.getLength() > 0)
                    defaultItem = createItem((Element) defaults.item(0));

                NodeList layouts = root.getElementsByTagName("layout");
                for (int i = 0; i < layouts.getLength(); i++) {
                    ScheduleItem item = createItem((Element) layouts.item(i));
                    // createItem runs before the date check, so a malformed number throws even for
                    // an element outside its window.
                    if (isActiveNow((Element) layouts.item(i)))
                        (item.isInterrupt ? newInterrupts : newNormal).add(item);
                }

                NodeList overlayNodes = root.getElementsByTagName("overlay");
                for (int i = 0; i < overlayNodes.getLength(); i++) {
                    ScheduleItem item = createItem((Element) overlayNodes.item(i));
                    item.isOverlay = true;
                    if (isActiveNow((Element) overlayNodes.item(i)))
                        newOverlays.add(item);
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole run here, and nothing is posted, not even the default
            // item.
            ErrorLogger.queue(new LogMessage(context, LogMessage.ERROR, "ScheduleManager", "Cannot read the schedule: " + e.getMessage()));
            return;
        }

        // Only normal items are filtered by priority; e.g. priorities 0, 2, 2 keep the two items
        // of priority 2. Interrupts and overlays keep every priority.
        newNormal = highestPriority(newNormal);

        // Pending layout change actions play in place of the normal schedule
        ArrayList<ScheduleItem> actionItems = new ArrayList<>();
        for (LayoutChangeAction action : actions) {
            // Actions still waiting on a download are left out; any ready action replaces the
            // whole normal list, whatever its priority.
            if (!action.downloadRequired) {
                ScheduleItem item = new ScheduleItem(action.layoutId, action.layoutId + ".xlf");
                item.actionType = "changeLayout";
                item.actionKey = action.actionKey;
                actionItems.add(item);
            }
        }
        if (!actionItems.isEmpty())
            newNormal = actionItems;

        EventBus.getDefault().post(new ScheduleDefaultChangeNotifyEvent(defaultItem));

        // ArrayList.equals compares item by item, in order, with ScheduleItem.equals, so a
        // reordered file also counts as a change.
        if (!newNormal.equals(normal) || !newInterrupts.equals(interrupts) || !newOverlays.equals(overlays))
            EventBus.getDefault().post(new ScheduleChangeNotifyEvent(hash, newNormal, newInterrupts, newOverlays));
    }

    private static ScheduleItem createItem(Element node) {
        // The file attribute is both the layout id and the file name: file="7" gives id 7 and
        // "7.xlf".
        ScheduleItem item = new ScheduleItem(number(node, "file"), node.getAttribute("file") + ".xlf");
        item.eventId = number(node, "scheduleid");
        item.campaignId = number(node, "campaignid");
        item.priority = number(node, "priority");
        item.duration = number(node, "duration");
        item.syncKey = node.getAttribute("syncKey");
        item.syncFile = node.getAttribute("syncFile");
        // Only the exact value "1" turns change notification on.
        item.notifyMediaChange = node.getAttribute("notifyMediaChange").equals("1");

        int shareOfVoice = number(node, "shareOfVoice");
        // A share of voice replaces the duration: duration="60" with shareOfVoice="300" gives an
        // interrupt owed 300 seconds an hour.
        if (shareOfVoice > 0) {
            item.isInterrupt = true;
            item.duration = shareOfVoice;
        }
        return item;
    }

    private static int number(Element node, String attribute) {
        String value = node.getAttribute(attribute);
        // A missing attribute reads as empty in the DOM and so gives 0; a non-numeric value throws
        // and ends the run.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static boolean isActiveNow(Element node) {
        DateTime now = DateTime.now();
        // The window includes fromdt and excludes todt, so an item with todt 12:00:00 is already
        // out at exactly 12:00:00.
        return !now.isBefore(DateTime.parse(node.getAttribute("fromdt"), DATE_FORMAT))
                && now.isBefore(DateTime.parse(node.getAttribute("todt"), DATE_FORMAT));
    }

    private static ArrayList<ScheduleItem> highestPriority(ArrayList<ScheduleItem> items) {
        // With no items, highest stays at MIN_VALUE and the result is empty.
        int highest = Integer.MIN_VALUE;
        for (ScheduleItem item : items)
            highest = Math.max(highest, item.priority);

        ArrayList<ScheduleItem> kept = new ArrayList<>();
        for (ScheduleItem item : items)
            if (item.priority == highest)
                kept.add(item);
        return kept;
    }
}
