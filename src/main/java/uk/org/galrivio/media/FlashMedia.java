package uk.org.galrivio.media;

import android.webkit.WebView;

import uk.org.galrivio.xmds.XmdsConfig;

/**
 * A flash file: the library file "uri", loaded through the local web server.
 */
public class FlashMedia extends WebMedia {
    @Override
    void load(WebView view) {
        view.loadUrl(XmdsConfig.getWebServerUrl() + options.getValue("uri"));
    }
}
