/*
 * Shows a library image in an ImageView. The media is ready only once its file is in the library,
 * and the bitmap is decoded from that file each time a view is made.
 */
package uk.org.galrivio.media;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import uk.org.galrivio.player.PlayerReporter;

/**
 * Shows an image of the library ("uri"), scaled by "scaleType": stretch, center or fit.
 */
public class ImageMedia extends ViewMedia {
    @Override
    public boolean isReady() {
        return PlayerReporter.getFile(player, options.getValue("uri")).exists();
    }

    @Override
    View createView() {
        ImageView view = new ImageView(player);
        String scaleType = options.getOption("scaleType", "");
        // Any scaleType other than stretch or center, including none at all, gives FIT_CENTER.
        view.setScaleType(scaleType.equals("stretch") ? ImageView.ScaleType.FIT_XY
                : scaleType.equals("center") ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(BitmapFactory.decodeFile(PlayerReporter.getFile(player, options.getValue("uri")).getPath()));
        return view;
    }
}
