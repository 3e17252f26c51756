package uk.org.galrivio.media;

import android.webkit.WebView;

// TODO(#4)
public class HtmlMedia extends WebMedia {
    @Override
    void load(WebView view) {
    }
}
