package uk.org.galrivio.media;

import android.media.MediaPlayer;
import android.view.View;

import uk.org.galrivio.player.PlayerReporter;

/**
 * Plays the library file "uri" at "volume" (0-100, default 100), looping when "loop" is 1. As the
 * child audio of another media its options come from one &lt;audio&gt; node, such as
 * &lt;audio&gt;&lt;uri volume="50" loop="0"&gt;a.mp3&lt;/uri&gt;&lt;/audio&gt;. No view.
 */
public class AudioMedia extends BaseMedia {
    private MediaPlayer mediaPlayer;

    @Override
    public boolean isReady() {
        return PlayerReporter.getFile(player, options.getValue("uri")).exists();
    }

    @Override
    public boolean hasView() {
        return false;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public void start(int startPoint) throws Exception {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(PlayerReporter.getFile(player, options.getValue("uri")).getPath());
        float volume = Integer.parseInt(options.getOption("volume", "100")) / 100f;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setLooping(options.getOption("loop", "0").equals("1"));
        mediaPlayer.setOnPreparedListener(mp -> {
            if (startPoint > 0)
                mp.seekTo(startPoint);
            mp.start();
        });
        mediaPlayer.prepareAsync();
        super.start(startPoint);
    }

    @Override
    public void stop() {
        releasePlayer();
        super.stop();
    }

    @Override
    public void release() {
        releasePlayer();
        super.release();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
