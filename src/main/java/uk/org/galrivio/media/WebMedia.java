package uk.org.galrivio.media;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

/**
 * The media shown in a WebView; each kind differs only in what it loads.
 */
public abstract class WebMedia extends BaseMedia {
    private WebView view;

    /**
     * Loads this media's content into the view.
     */
    abstract void load(WebView view) throws Exception;

    @Override
    public boolean isReady() {
        return true;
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
        view = new WebView(player);
        view.getSettings().setJavaScriptEnabled(true);
        view.setBackgroundColor(0);
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        load(view);
        addViewToScene();
        if (options.getBoolean("transIn"))
            options.createAnimator(media.layout.getArea(), view, null, "transIn", "transInDuration", "transInDirection").start();
        super.start(startPoint);
    }

    @Override
    public void stop() {
        if (view != null) {
            removeViewFromScene();
            view.destroy();
            view = null;
        }
        super.stop();
    }
}
