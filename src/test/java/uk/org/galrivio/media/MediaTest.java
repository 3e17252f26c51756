package uk.org.galrivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.context;
import static uk.org.galrivio.PlayerTestSupport.find;
import static uk.org.galrivio.PlayerTestSupport.item;
import static uk.org.galrivio.PlayerTestSupport.layout;
import static uk.org.galrivio.PlayerTestSupport.media;
import static uk.org.galrivio.PlayerTestSupport.run;
import static uk.org.galrivio.PlayerTestSupport.schedule;
import static uk.org.galrivio.PlayerTestSupport.settings;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.write;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.player.R;

/**
 * Image, web, command and audio media and the transitions, each in a Layout played by the Player
 * after the 30 s splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    static final String SERVER = "http://127.0.0.1:9696/";

    static Player play(String... regions) throws Exception {
        write("7.xlf", layout(regions));
        write("schedule.xml", schedule(item("layout", 7, "")));
        Player player = start().get();
        run(30.5);
        return player;
    }

    static <T extends View> List<T> views(Player player, Class<T> kind) {
        return find(player.findViewById(R.id.main_layout), kind);
    }

    private static void image(String name, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(PlayerReporter.getFile(context(), name))) {
            Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int imageWidth(Player player) {
        return ((BitmapDrawable) views(player, ImageView.class).get(0).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void imageShowsForItsDurationThenTheNext() throws Exception {
        image("a.png", 4);
        image("b.png", 8);
        Player player = play(media("a", "image", 5, "<uri>a.png</uri>") + media("b", "image", 5, "<uri>b.png</uri>"));

        assertEquals(4, imageWidth(player));
        run(5);
        assertEquals(8, imageWidth(player));
    }

    @Test
    public void webMediaLoadTheirPages() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(PlayerReporter.getFile(context(), "p.zip")))) {
            zip.putNextEntry(new ZipEntry("d/start.html"));
            zip.write("hello".getBytes());
        }
        Player player = play(media("t", "text", 9, "<text>T</text>"),
                media("w", "webpage", 9, "<uri>http://example.test/</uri>"),
                "<media id=\"e\" type=\"embedded\" duration=\"9\"><options/><raw><embedHtml>E</embedHtml></raw></media>",
                "<media id=\"h\" type=\"clock\" render=\"html\" duration=\"9\"><options/><raw/></media>",
                media("k", "ticker", 9, ""), media("d", "datasetview", 9, ""),
                media("f", "flash", 9, "<uri>f.swf</uri>"),
                media("p", "htmlpackage", 9, "<uri>p.zip</uri><nominatedFile>d/start.html</nominatedFile>"));

        List<String> loaded = new ArrayList<>();
        for (WebView view : views(player, WebView.class))
            loaded.add(shadowOf(view).getLastLoadedUrl() != null ? shadowOf(view).getLastLoadedUrl() : shadowOf(view).getLastLoadDataWithBaseURL().data);
        assertEquals(List.of("T", "http://example.test/", "E", SERVER + "h.html", SERVER + "k.html", SERVER + "d.html",
                SERVER + "f.swf", SERVER + "p.zip_package/d/start.html"), loaded);
        assertTrue(PlayerReporter.getFile(player, "p.zip_package/d/start.html").exists());
    }

    @Test
    public void commandRunsAndAudioPlaysWithTheChildAudio() throws Exception {
        String ran = PlayerReporter.getFile(context(), "ran").getPath();
        settings().putString("command_touch", "touch " + ran).commit();
        image("a.png", 4);
        write("a.mp3", "");
        write("b.mp3", "");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        play(media("c", "shellcommand", 9, "<commandCode>touch</commandCode>"),
                media("s", "audio", 9, "<uri>a.mp3</uri><volume>50</volume><loop>1</loop>"),
                "<media id=\"i\" type=\"image\" duration=\"30\"><options><uri>a.png</uri></options><raw/>"
                        + "<audio><uri volume=\"20\" loop=\"0\">b.mp3</uri></audio><audio><uri>a.mp3</uri></audio></media>");

        assertTrue(PlayerReporter.getFile(context(), "ran").exists());
        assertEquals(2, players.size());
        assertTrue(players.get(0).getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(PlayerReporter.getFile(context(), "a.mp3").getPath())));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0.001);
        assertEquals(0.2f, players.get(1).getLeftVolume(), 0.001);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // The child audio plays its 10 s, then the next child starts.
        run(10);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(1f, players.get(players.size() - 1).getLeftVolume(), 0.001);
    }
}
