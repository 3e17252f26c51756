package uk.org.galrivio.media;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import uk.org.galrivio.player.PlayerReporter;

/**
 * Shows an image of the library ("uri"), scaled by "scaleType": stretch, center or fit.
 */
public class ImageMedia extends BaseMedia {
    private ImageView view;

    @Override
    public boolean isReady() {
        return PlayerReporter.getFile(player, options.getValue("uri")).exists();
    }

    @Override
    public boolean hasView() {
        return view != null;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void start(int startPoint) throws Exception {
        view = new ImageView(player);
        String scaleType = options.getOption("scaleType", "");
        view.setScaleType(scaleType.equals("stretch") ? ImageView.ScaleType.FIT_XY
                : scaleType.equals("center") ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(BitmapFactory.decodeFile(PlayerReporter.getFile(player, options.getValue("uri")).getPath()));
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        addViewToScene();
        if (options.getBoolean("transIn"))
            options.createAnimator(media.layout.getArea(), view, null, "transIn", "transInDuration", "transInDirection").start();
        super.start(startPoint);
    }

    @Override
    public void stop() {
        if (view != null) {
            removeViewFromScene();
            view = null;
        }
        super.stop();
    }
}
