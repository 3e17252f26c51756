/*
 * Tests of display sync through the Player. In the leader test, a JDK HttpServer acts as a member
 * and queues each JSON message the player posts to it. In the follower test, the test posts leader
 * messages to the player's own web server. The third test shows that a Layout whose syncFile is
 * missing leaves sync pending while the schedule goes on, until a heart beat finds the file. The
 * follower test changes the PlayerClock offset, so each test saves it first and puts it back
 * afterwards.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.org.galrivio.PlayerTestSupport.item;
import static uk.org.galrivio.PlayerTestSupport.layout;
import static uk.org.galrivio.PlayerTestSupport.run;
import static uk.org.galrivio.PlayerTestSupport.schedule;
import static uk.org.galrivio.PlayerTestSupport.settings;
import static uk.org.galrivio.PlayerTestSupport.showing;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.text;
import static uk.org.galrivio.PlayerTestSupport.write;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import uk.org.galrivio.events.HeartBeatEvent;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerClock;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Display sync through the Player: the unlicensed splash plays 30 s, then the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The offset saved before each test, restored afterwards because sync messages move it.
     */
    private long offset;
    private int port;

    @Before
    public void keepOffset() {
        offset = PlayerClock.getClockOffset();
    }

    @After
    public void restoreOffset() {
        PlayerClock.setClockOffset(offset);
    }

    private static Player play(String scheduleXml) throws Exception {
        write("schedule.xml", scheduleXml);
        return start().get();
    }

    @Test
    public void leaderSendsWidgetStartsAndTheNextLayout() throws Exception {
        BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        // Port 0 makes the OS pick a port; each POST body to /sync is parsed and queued, and the
        // reply is 200 with no body (-1).
        HttpServer member = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        member.createContext("/sync", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        member.start();
        try {
            // The member is given as a base address, and its handler sits at /sync under it.
            settings().putBoolean("syncEnabled", true).putBoolean("syncLeader", true)
                    .putString("syncMembers", "http://127.0.0.1:" + member.getAddress().getPort() + "/").commit();
            write("1.xlf", layout(text("w0", 5) + text("w1", 5)));
            write("2.xlf", layout(text("two", 30)));
            // Only Layout 1 carries the sync key k.
            play(schedule(item("layout", 1, "syncKey=\"k\""), item("layout", 2, "")));

            // The splash announces Layout 1 as it ends; Layout 1 then starts its first widget.
            run(30);
            // Messages are sent off the test thread, so each poll waits up to 5 s.
            JsonObject next = received.poll(5, TimeUnit.SECONDS);
            assertEquals("nextLayout", next.get("type").getAsString());
            assertEquals("1.xlf", next.get("layoutFile").getAsString());
            run(1);
            JsonObject first = received.poll(5, TimeUnit.SECONDS);
            assertEquals("widgetStart", first.get("type").getAsString());
            assertEquals("k", first.get("syncKey").getAsString());
            assertEquals(1, first.get("layoutId").getAsInt());
            assertEquals("r0", first.get("regionId").getAsString());
            assertEquals(0, first.get("widgetId").getAsInt());
            long start = first.get("startTime").getAsLong();
            // leaderTime is when the message was sent, which is never before the widget's start.
            assertTrue(first.get("leaderTime").getAsLong() >= start);

            // The second widget starts one second (the sync start delay) after the first expires.
            run(5);
            JsonObject second = received.poll(5, TimeUnit.SECONDS);
            assertEquals(1, second.get("widgetId").getAsInt());
            // The first widget runs 5 s plus the 1 s delay, so 6000 ms separate the two starts.
            assertEquals(start + 6000, second.get("startTime").getAsLong());

            run(6);
            // After the last widget of Layout 1, the leader announces the following item, Layout
            // 2, which has no sync key.
            next = received.poll(5, TimeUnit.SECONDS);
            assertEquals("2.xlf", next.get("layoutFile").getAsString());
            assertEquals(2, next.get("layoutId").getAsInt());
        } finally {
            member.stop(0);
        }
    }

    /**
     * Sends a leader message to the player's web server with the shared XmdsState client and
     * requires a 200 reply.
     */
    private void post(String json) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/sync")
                .post(RequestBody.create(MediaType.get("application/json"), json)).build();
        try (Response response = XmdsState.httpClient.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    @Test
    public void followerMovesToTheLeadersWidgetAndLayout() throws Exception {
        // Binding port 0 and closing the socket again leaves a port number for the player's web
        // server to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings().putBoolean("syncEnabled", true).putInt("webServerPort", port).commit();
        write("1.xlf", layout(text("w0", 30) + text("w1", 30) + text("w2", 30)));
        write("2.xlf", layout(text("two", 30)));
        write("3.xlf", layout(text("three", 30)));
        Player player = play(schedule(item("layout", 1, "syncKey=\"k\""), item("layout", 2, ""), item("layout", 3, "")));
        run(31);
        assertEquals("w0", showing(player));

        // The leader has been up 100 s longer: its times are 100 s ahead of ours.
        long leaderNow = SystemClock.uptimeMillis() + 100000;
        // The start is 3 s ahead of the leader's clock and names widget 2, skipping w1.
        post("{\"type\":\"widgetStart\",\"syncKey\":\"k\",\"duration\":60,\"layoutId\":1,\"regionId\":\"r0\",\"widgetId\":2,"
                + "\"startTime\":" + (leaderNow + 3000) + ",\"leaderTime\":" + leaderNow + "}");
        // Our uptime minus the leader's gives the offset: -100000 ms.
        assertEquals(-100000, PlayerClock.getClockOffset());
        // After 2 s the start is still ahead and w0 stays; by 4 s the start has passed and w2
        // shows.
        run(2);
        assertEquals("w0", showing(player));
        run(2);
        assertEquals("w2", showing(player));

        leaderNow = SystemClock.uptimeMillis() + 100000;
        // Layout 3 is named next, so 2 is skipped once the start time passes.
        post("{\"type\":\"nextLayout\",\"layoutFile\":\"3.xlf\",\"duration\":60,\"layoutId\":3,"
                + "\"startTime\":" + (leaderNow + 3000) + ",\"leaderTime\":" + leaderNow + "}");
        run(2);
        assertEquals("w2", showing(player));
        run(2);
        assertEquals("three", showing(player));
    }

    @Test
    public void missingSyncFileKeepsSyncPendingWithInterruptsInTheSchedule() throws Exception {
        settings().putBoolean("syncEnabled", true).commit();
        write("1.xlf", layout(text("one", 5)));
        write("2.xlf", layout(text("two", 5)));
        // Layout 2 carries shareOfVoice, so the schedule holds an interrupt; the two 5 s Layouts
        // alternate one, two, one.
        Player player = play(schedule(item("layout", 1, "syncFile=\"f.mp4\""), item("layout", 2, "shareOfVoice=\"600\"")));
        run(31);
        // While f.mp4 is absent, the status names the missing file, and Layout 1 still plays.
        assertEquals("Sync pending: f.mp4", player.actionHandler.getSyncStatus());
        assertEquals("one", showing(player));
        run(5);
        assertEquals("two", showing(player));
        run(5);
        assertEquals("one", showing(player));

        // With the file in the library, a heart beat checks again.
        write("f.mp4", "video");
        // The heart beat runs on its own thread.
        EventBus.getDefault().post(new HeartBeatEvent(60));
        // Polls for up to 5 s (50 x 100 ms) while the status still says pending.
        for (int i = 0; i < 50 && player.actionHandler.getSyncStatus().contains("pending"); i++)
            Thread.sleep(100);
        assertEquals("Sync ready: f.mp4", player.actionHandler.getSyncStatus());
    }
}
