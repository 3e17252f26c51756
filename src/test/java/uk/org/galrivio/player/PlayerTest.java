package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.galrivio.PlayerTestSupport.find;
import static uk.org.galrivio.PlayerTestSupport.start;
import static uk.org.galrivio.PlayerTestSupport.settle;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start: the splash Layout, the licence notice, and the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void startPlaysTheSplashScaledAndCentred() {
        ActivityController<Player> player = start();
        AbsoluteLayout main = player.get().findViewById(R.id.main_layout);

        assertTrue(PlayerReporter.getFile(player.get(), "0.xlf").exists());
        List<ImageView> images = find(main, ImageView.class);
        assertEquals(1, images.size());
        assertEquals(160, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
        // 1920x1080 on the 320x470 screen: scale 1/6, centred vertically.
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) images.get(0).getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        assertEquals(0, params.x);
        assertEquals(145, params.y);
    }

    @Test
    public void unlicensedSplashShowsTheNotice() {
        ActivityController<Player> player = start();
        List<WebView> notices = find(player.get().findViewById(R.id.main_layout), WebView.class);

        assertEquals(1, notices.size());
        assertTrue(shadowOf(notices.get(0)).getLastLoadDataWithBaseURL().data.contains("This client is not licenced"));
    }

    @Test
    public void destroyStopsTheDisplay() {
        ActivityController<Player> player = start();
        AbsoluteLayout main = player.get().findViewById(R.id.main_layout);
        assertTrue(main.getChildCount() > 0);

        player.pause().stop().destroy();
        settle();

        assertEquals(0, main.getChildCount());
    }
}
