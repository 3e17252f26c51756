package uk.org.galrivio.media;

import android.net.Uri;

import java.io.File;

/**
 * Plays the video at the device path given in "uri".
 */
public class LocalVideoMedia extends VideoMedia2 {
    @Override
    public void markInitialised() {
        super.markInitialised();
        videoUri = Uri.fromFile(new File(getOptions().getValue("uri")));
    }
}
