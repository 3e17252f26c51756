package uk.org.galrivio.media;

/**
 * A dataset view: its rendered page "&lt;mediaId&gt;.html", as HtmlMedia.
 */
public class DatasetViewMedia extends HtmlMedia {
}
