package uk.org.galrivio.media;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

/**
 * The media shown in a WebView; each kind differs only in what it loads.
 */
public abstract class WebMedia extends ViewMedia {
    /**
     * Loads this media's content into the view.
     */
    abstract void load(WebView view) throws Exception;

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    View createView() throws Exception {
        WebView view = new WebView(player);
        view.getSettings().setJavaScriptEnabled(true);
        view.setBackgroundColor(Color.TRANSPARENT);
        load(view);
        return view;
    }

    @Override
    public void stop() {
        WebView view = (WebView) getView();
        super.stop();
        if (view != null)
            view.destroy();
    }
}
