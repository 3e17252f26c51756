package uk.org.galrivio.media;

/**
 * A ticker: its rendered page "&lt;mediaId&gt;.html", as HtmlMedia.
 */
public class TickerMedia extends HtmlMedia {
}
