/*
 * Tests video media through MediaTest.play. With the VideoView, the test calls each view's
 * prepared, completion and error listeners itself, passing MediaPlayers that it prepares with a
 * chosen video size. The multipleDecoders setting makes the next Layout's video views ahead of
 * time, and the videoView setting at false switches to TextureVideoView. Positions come from each
 * view's AbsoluteLayout parameters in the player's scaled screen coordinates.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.*;
import static uk.org.galrivio.media.MediaTest.play;
import static uk.org.galrivio.media.MediaTest.views;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.TextureVideoView;

/**
 * Video on the VideoView (the test drives its decoder as the device would) and on the texture view.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMediaTest {
    private String file;

    @Before
    public void video() throws Exception {
        // Every video source reports 8000 ms. file is the file URI that the player is expected to
        // hand to the VideoView.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        file = "file://" + write("v.mp4", "").getPath();
    }

    /**
     * Robolectric has no decoder. Its shadow's video size fields are set by reflection, so fitting
     * code that asks the player for width and height gets these numbers.
     */
    private static MediaPlayer prepared(int width, int height) throws Exception {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("v.mp4");
        mediaPlayer.prepare();
        // A device's decoder starts at full volume.
        mediaPlayer.setVolume(1f, 1f);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", height);
        return mediaPlayer;
    }

    /**
     * Returns x, y, width and height. It throws ClassCastException for a view not placed in an
     * AbsoluteLayout.
     */
    private static List<Integer> rect(View view) {
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        return List.of(params.x, params.y, params.width, params.height);
    }

    @Test
    public void videoPlaysFittedLoopsMutesAndEnds() throws Exception {
        // Four regions. v loops, is muted and is aligned right. b has duration 0 and is followed
        // by text n0. x is followed by text n1. l is a local video set to stretch.
        Player player = play(layout(media("v", "video", 20, "<uri>v.mp4</uri><align>right</align><loop>1</loop><mute>1</mute>"),
                media("b", "video", 0, "<uri>v.mp4</uri><valign>bottom</valign>") + text("n0", 30),
                media("x", "video", 20, "<uri>v.mp4</uri>") + text("n1", 30),
                media("l", "localvideo", 20, "<uri>/sdcard/l.mp4</uri><scaleType>stretch</scaleType>")));
        List<VideoView> videos = views(player, VideoView.class);
        MediaPlayer square = prepared(100, 100);
        MediaPlayer wide = prepared(400, 100);
        // Only the first two views get a prepared MediaPlayer. The third stays unprepared for the
        // check below.
        shadowOf(videos.get(0)).getOnPreparedListener().onPrepared(square);
        shadowOf(videos.get(1)).getOnPreparedListener().onPrepared(wide);
        settle();

        assertEquals(file, shadowOf(videos.get(0)).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videos.get(0)).getCurrentVideoState());
        // In the 320x180 region at (0, 145): a square video on the right, a wide one at the bottom.
        assertEquals(List.of(140, 145, 180, 180), rect(videos.get(0)));
        // For the square 100x100 video, the 180 region height limits it to 180x180, and right
        // alignment puts x at 320 - 180 = 140. For the wide 400x100 video, the 320 width limits it
        // to 320x80, and bottom alignment puts y at 145 + 180 - 80 = 245.
        assertEquals(List.of(0, 245, 320, 80), rect(videos.get(1)));
        // One not yet prepared waits at its full size, a region's width to the left.
        assertEquals(List.of(-320, 145, 320, 180), rect(videos.get(2)));
        // Mute sets the square's volume to 0. The wide video is not muted and keeps the full
        // volume it was prepared with.
        assertEquals(0f, shadowOf(square).getLeftVolume(), 0);
        assertEquals(1f, shadowOf(wide).getLeftVolume(), 0);
        shadowOf(videos.get(0)).getOnCompletionListener().onCompletion(square);
        // v loops, so its completion starts the same MediaPlayer again instead of ending the
        // media.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(square).getState());

        // Duration 0 ends on completion; an unplayable video ends one second after its error.
        shadowOf(videos.get(1)).getOnCompletionListener().onCompletion(wide);
        // An error with what 1 and extra 0 makes x unplayable. By the comment above, x ends one
        // second later, so n1 shows only after run(1).
        shadowOf(videos.get(2)).getOnErrorListener().onError(wide, 1, 0);
        settle();
        assertEquals("n0", showing(player));
        run(1);
        assertEquals("n0,n1", showing(player));

        assertTrue(videos.get(3) instanceof StretchVideoView);
        assertEquals("file:///sdcard/l.mp4", shadowOf(videos.get(3)).getVideoURIString());
    }

    @Test
    public void videoPlayedAgainWithMultipleDecodersWaitsForItsNewView() throws Exception {
        settings().putBoolean("multipleDecoders", true).commit();
        // The first region plays a 5 s video and then 5 s of text. The second region shows n for
        // 30 s.
        Player player = play(layout(media("v", "video", 5, "<uri>v.mp4</uri>") + text("t", 5), text("n", 30)));
        // This Layout's video and the next one's, prepared ahead.
        List<VideoView> first = views(player, VideoView.class);
        for (VideoView view : first)
            shadowOf(view).getOnPreparedListener().onPrepared(prepared(100, 100));
        run(11);
        List<VideoView> again = views(player, VideoView.class);
        again.removeAll(first);
        assertEquals(1, again.size());
        // The view made for the video's second play does not start until its own prepared listener
        // fires.
        assertNotEquals(ShadowVideoView.START, shadowOf(again.get(0)).getCurrentVideoState());
        shadowOf(again.get(0)).getOnPreparedListener().onPrepared(prepared(100, 100));
        settle();
        assertEquals(ShadowVideoView.START, shadowOf(again.get(0)).getCurrentVideoState());
    }

    @Test
    public void textureViewPreloadsWithMultipleDecodersAndShowsFullScreen() throws Exception {
        // videoView false makes the player use TextureVideoView. With multipleDecoders, the next
        // Layout is also made ahead.
        settings().putBoolean("videoView", false).putBoolean("multipleDecoders", true).commit();
        Player player = play("<layout width=\"1920\" height=\"1080\"><region id=\"r\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
                + media("v", "video", 20, "<uri>v.mp4</uri><showFullScreen>1</showFullScreen><scaleType>stretch</scaleType>") + "</region></layout>");
        // The next Layout is prepared ahead: its video view is made then, and plays once it starts.
        List<TextureVideoView> videos = views(player, TextureVideoView.class);
        assertTrue(videos.get(1).isPlaying());
        // showFullScreen puts the video over the whole 320x180 scaled screen at (0, 145), though
        // its region is a quarter of the layout.
        assertEquals(List.of(0, 145, 320, 180), rect(videos.get(1)));
        assertFalse(videos.get(0).isPlaying());
        run(20);
        // After the 20 s video, the next Layout starts and its preloaded view begins to play.
        assertTrue(videos.get(0).isPlaying());
    }
}
