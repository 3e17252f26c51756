/*
 * Plays a video from the library; it is ready only when the base class is and the file exists.
 */
package uk.org.galrivio.media;

import android.net.Uri;

import uk.org.galrivio.player.PlayerReporter;

/**
 * Plays the library video "uri".
 */
public class VideoMedia extends VideoMedia2 {
    @Override
    public void markInitialised() {
        // The base setup runs first, and then videoUri is pointed at the library file.
        super.markInitialised();
        videoUri = Uri.fromFile(PlayerReporter.getFile(player, getOptions().getValue("uri")));
    }

    @Override
    public boolean isReady() {
        return super.isReady() && PlayerReporter.getFile(player, getOptions().getValue("uri")).exists();
    }
}
