package uk.org.galrivio.media;

import android.webkit.WebView;

/**
 * Shows the "embedHtml" raw option as HTML.
 */
public class EmbeddedMedia extends WebMedia {
    @Override
    void load(WebView view) {
        view.loadDataWithBaseURL(null, options.getValue("embedHtml"), "text/html", "utf-8", null);
    }
}
