package uk.org.galrivio.media;

import android.webkit.WebView;

/**
 * Shows the "text" option as HTML.
 */
public class TextMedia extends WebMedia {
    @Override
    void load(WebView view) {
        view.loadDataWithBaseURL(null, options.getValue("text"), "text/html", "utf-8", null);
    }
}
