/*
 * Carries the path of an image file and decodes it into a Bitmap only when getBitmap is called.
 */
package uk.org.galrivio.events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;


/**
 * A screen shot written to a file outside this view.
 */
public class ExternalScreenShotEvent {
    private final String path;

    public ExternalScreenShotEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or undecodable file, and this turns that into an
        // IOException so callers have a single failure path.
        if (bitmap == null)
            throw new IOException("No image at " + path);
        return bitmap;
    }
}
