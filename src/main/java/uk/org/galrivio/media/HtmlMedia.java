package uk.org.galrivio.media;

import android.webkit.WebView;

import uk.org.galrivio.xmds.XmdsConfig;

/**
 * A widget that the CMS renders to HTML (render="html"; also the ticker and the dataset view):
 * its page is the library file "&lt;mediaId&gt;.html", loaded through the local web server.
 */
public class HtmlMedia extends WebMedia {
    @Override
    void load(WebView view) {
        view.loadUrl(XmdsConfig.getWebServerUrl() + mediaId + ".html");
    }
}
