package uk.org.galrivio.media;

import android.webkit.WebView;

/**
 * Shows the web page at the "uri" option (a URL).
 */
public class WebpageMedia extends WebMedia {
    @Override
    void load(WebView view) {
        view.loadUrl(options.getValue("uri"));
    }
}
