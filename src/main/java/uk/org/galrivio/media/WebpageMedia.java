package uk.org.galrivio.media;

import android.webkit.WebView;

// TODO(#4)
public class WebpageMedia extends WebMedia {
    @Override
    void load(WebView view) {
    }
}
