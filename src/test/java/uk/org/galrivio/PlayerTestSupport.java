package uk.org.galrivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.player.R;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsService;

/**
 * Starts the Player under Robolectric and moves its clock on, with the files and settings a test
 * gives it.
 */
public final class PlayerTestSupport {
    private static ActivityController<Player> last;
    private static int startId;

    private PlayerTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences.Editor settings() {
        return context().getSharedPreferences(XmdsConfig.PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    public static File write(String name, String content) throws Exception {
        File file = PlayerReporter.getFile(context(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * A Layout file of one region per media list, each region full size.
     */
    public static String layout(String... regions) {
        StringBuilder xml = new StringBuilder("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">");
        for (int i = 0; i < regions.length; i++)
            xml.append("<region id=\"r").append(i).append("\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">")
                    .append(regions[i]).append("</region>");
        return xml.append("</layout>").toString();
    }

    public static String media(String id, String type, int duration, String options) {
        return "<media id=\"" + id + "\" type=\"" + type + "\" duration=\"" + duration + "\"><options>" + options
                + "</options><raw/></media>";
    }

    /**
     * Builds the Player and runs it for a second, so that its first Layout starts.
     */
    /**
     * A text media that shows its own id.
     */
    public static String text(String id, int duration) {
        return media(id, "text", duration, "<text>" + id + "</text>");
    }

    /**
     * A schedule.xml of the given items, such as item("layout", 7, "").
     */
    public static String schedule(String... items) {
        return "<schedule>" + String.join("", items) + "</schedule>";
    }

    /**
     * A schedule item of Layout file N.xlf (its schedule id N too), active now, with more attributes.
     */
    public static String item(String tag, int file, String attributes) {
        return "<" + tag + " file=\"" + file + "\" scheduleid=\"" + file + "\" priority=\"0\" duration=\"60\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\" " + attributes + "/>";
    }

    /**
     * The text of each web view on screen, bottom first, joined with ",".
     */
    public static String showing(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (WebView view : find(activity.findViewById(R.id.main_layout), WebView.class))
            texts.add(shadowOf(view).getLastLoadDataWithBaseURL().data);
        return String.join(",", texts);
    }

    public static ActivityController<Player> start() {
        // Robolectric keeps static state between tests: the last test's player is stopped, and the
        // reporter forgets that test's application.
        stopLast();
        try {
            Field instance = PlayerReporter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        last = Robolectric.buildActivity(Player.class).setup();
        run(1);
        return last;
    }

    /**
     * Starts the player and runs it for some seconds on its clock, doing Android's part that
     * Robolectric leaves undone: alarms go off when due, each service that the player starts is
     * created and given its start command, and binding connects to the real service, made for the
     * bind intent. That last is the system property robolectric.bindRealServices, which outlives
     * the test: a test clears it after.
     */
    public static ActivityController<Player> host(double seconds) {
        ShadowAlarmManager.setAutoSchedule(true);
        System.setProperty("robolectric.bindRealServices", "true");
        start();
        for (long ms = 0; ms < seconds * 1000; ms += 500) {
            run(0.5);
            // bindService records its intent among the started services too: skip it.
            for (Intent intent; (intent = shadowOf((Application) context()).getNextStartedService()) != null; )
                for (Class<? extends Service> kind : List.of(XmdsService.class, InstallService.class))
                    if (kind.getName().equals(intent.getComponent().getClassName()))
                        Robolectric.buildService(kind, intent).create().startCommand(0, ++startId);
        }
        return last;
    }

    /**
     * Stops the last player if it still runs, so that what it saves on stop comes before what a
     * test seeds.
     */
    public static void stopLast() {
        if (last != null && !last.get().isDestroyed())
            last.pause().stop().destroy();
    }

    /**
     * Lets the background threads and the main looper finish what they have to do now.
     */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            CountDownLatch queued = new CountDownLatch(1);
            ErrorLogger.queue(queued::countDown);
            try {
                queued.await(5, TimeUnit.SECONDS);
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the player's clock on by some seconds, settling on the way.
     */
    public static void run(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            settle();
        }
    }

    /**
     * The views of a kind in the tree below a view.
     */
    public static <T extends View> List<T> find(View root, Class<T> kind) {
        List<T> found = new ArrayList<>();
        if (kind.isInstance(root))
            found.add(kind.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), kind));
        return found;
    }
}
