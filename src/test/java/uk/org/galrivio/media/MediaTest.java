/*
 * Each test writes its media files into the player's storage and plays them as Layout 7 through
 * play. It then looks at the views under the main layout: what each web view loaded, the
 * ShadowMediaPlayer instances caught by a create listener, and each image view's bitmap, alpha and
 * translation. The helpers play and views are also used by VideoMediaTest. Images are PNGs one
 * pixel high whose width tells which file is on screen.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.player.R;

/**
 * Media and transitions in Layout 7, played after the 30 s splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Layout 7 is the only schedule item. start already runs one second, so run(30.5) brings the
     * clock to about 31.5 s, past the splash, with Layout 7's first media laid out.
     */
    static Player play(String layoutXml) throws Exception {
        write("7.xlf", layoutXml);
        write("schedule.xml", schedule(item("layout", 7, "")));
        Player player = start().get();
        run(30.5);
        return player;
    }

    static <T extends View> List<T> views(Player player, Class<T> kind) {
        return find(player.findViewById(R.id.main_layout), kind);
    }

    /**
     * Writes a PNG of the given width and a height of 1, so that imageWidth can tell which image
     * shows: 4 for a.png, 8 for b.png.
     */
    private static void image(String name, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(PlayerReporter.getFile(context(), name))) {
            Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Reads the first ImageView on screen. It fails with an index or cast error if no image view
     * is shown, or if its drawable is not a BitmapDrawable.
     */
    private static int imageWidth(Player player) {
        return ((BitmapDrawable) views(player, ImageView.class).get(0).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void webMediaLoadTheirPages() throws Exception {
        // The zip holds one empty entry at d/start.html. The htmlpackage media nominates that
        // entry, and the player is expected to unpack it under p.zip_package.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(PlayerReporter.getFile(context(), "p.zip")))) {
            zip.putNextEntry(new ZipEntry("d/start.html"));
        }
        Player player = play(layout(text("T", 9), media("w", "webpage", 9, "<uri>http://example.test/</uri>"),
                "<media id=\"e\" type=\"embedded\" duration=\"9\"><options/><raw><embedHtml>E</embedHtml></raw></media>",
                "<media id=\"h\" type=\"clock\" render=\"html\" duration=\"9\"><options/><raw/></media>",
                media("k", "ticker", 9, ""), media("d", "datasetview", 9, ""), media("f", "flash", 9, "<uri>f.swf</uri>"),
                media("p", "htmlpackage", 9, "<uri>p.zip</uri><nominatedFile>d/start.html</nominatedFile>")));

        // A view opened with a URL gives that URL. A view given HTML data gives the data instead,
        // so text media show their id ("T") and the embedded media shows its embedHtml ("E").
        List<String> loaded = new ArrayList<>();
        for (WebView view : views(player, WebView.class))
            loaded.add(shadowOf(view).getLastLoadedUrl() != null ? shadowOf(view).getLastLoadedUrl() : shadowOf(view).getLastLoadDataWithBaseURL().data);
        // The list follows the regions r0 to r6 in layout order. The local server prefix is
        // stripped, so files served by the player read as bare names such as h.html.
        assertEquals("[T, http://example.test/, E, h.html, k.html, d.html, f.swf, p.zip_package/d/start.html]",
                loaded.toString().replace("http://127.0.0.1:9696/", ""));
        assertTrue(PlayerReporter.getFile(player, "p.zip_package/d/start.html").exists());
    }

    @Test
    public void commandRunsAndAudioPlaysWithTheChildAudio() throws Exception {
        // The setting command_touch is the command that the shellcommand media with commandCode
        // touch runs. Success is seen through the file "ran" that it creates.
        settings().putString("command_touch", "touch " + PlayerReporter.getFile(context(), "ran").getPath()).commit();
        image("a.png", 4);
        String a = write("a.mp3", "").getPath();
        write("b.mp3", "");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each ShadowMediaPlayer is caught in creation order. Every source reports 60000 ms with
        // no preparation delay, so no audio ends on its own within the test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        play(layout(media("c", "shellcommand", 9, "<commandCode>touch</commandCode>"),
                media("s", "audio", 9, "<uri>a.mp3</uri><volume>50</volume><loop>1</loop>"),
                "<media id=\"i\" type=\"image\" duration=\"30\"><options><uri>a.png</uri></options><raw/>"
                        + "<audio><uri volume=\"20\" loop=\"0\">b.mp3</uri></audio><audio><uri>a.mp3</uri></audio></media>"));

        assertTrue(PlayerReporter.getFile(context(), "ran").exists());
        // The first two players are the audio media (a.mp3, volume 50, so 0.5) and the image's
        // first child audio (b.mp3, volume 20, so 0.2).
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(a), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals(0.2f, players.get(1).getLeftVolume(), 0);
        // The child audio plays for 10 s, then the next child starts.
        run(10);
        // The first child audio's player has ended, and a third player made for the second child
        // audio has no volume attribute, so it plays at full volume, 1.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        assertEquals(1f, players.get(2).getLeftVolume(), 0);
    }

    @Test
    public void imagesShowInTurnWithTheirTransitions() throws Exception {
        // Animation frames follow the test's clock.
        ShadowChoreographer.setPaused(true);
        // A 16 ms frame delay gives about 60 frames a second, so the fades and flights move on
        // with each run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        image("a.png", 4);
        image("b.png", 8);
        // The region fades out over 4 s when the Layout ends. Image a fades in over 10 s, and
        // after its 15 s flies out east over 4 s. Image b has no transitions.
        Player player = play(layout("<options><transitionType>fadeOut</transitionType><transitionDuration>4000</transitionDuration></options>"
                + media("a", "image", 15, "<uri>a.png</uri><transIn>fadeIn</transIn><transInDuration>10000</transInDuration>"
                + "<transOut>flyOut</transOut><transOutDirection>E</transOutDirection><transOutDuration>4000</transOutDuration>")
                + media("b", "image", 15, "<uri>b.png</uri>")));
        ImageView a = views(player, ImageView.class).get(0);
        assertEquals(4, imageWidth(player));
        // Just after a starts, its 10 s fade-in has barely begun, so its alpha is still near 0.
        assertTrue(a.getAlpha() < 0.1);
        run(10);
        assertEquals(1f, a.getAlpha(), 0);
        // At 15 s "a" flies out to the east over 4 s while "b" starts.
        run(5.5);
        // About half a second into the 4 s flight, a has moved right but less than the 320-pixel
        // scaled region width.
        assertTrue(a.getTranslationX() > 0 && a.getTranslationX() < 320);
        // During the flight a and b are both on screen.
        assertEquals(2, views(player, ImageView.class).size());
        run(4);
        // Once the flight is over, a is removed and the first image view holds b, whose width is
        // 8.
        assertEquals(8, imageWidth(player));
        ImageView b = views(player, ImageView.class).get(0);
        // When the Layout ends at 30 s, the next one starts and the region fades out over 4 s.
        run(11.5);
        // At about 31 s, b's fade-out has begun.
        assertTrue(b.getAlpha() < 1);
        run(4);
        // After the 4 s fade-out, b's view is gone from the screen.
        assertFalse(views(player, ImageView.class).contains(b));
    }
}
