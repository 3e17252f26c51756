package uk.org.galrivio.workaround;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;

// TODO(#4)
public class TextureVideoView extends TextureView {
    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPlaying() {
        return false;
    }

    public void stopPlayback() {
    }

    public void seekTo(int position) {
    }

    public void start() {
    }

    public int getCurrentPosition() {
        return 0;
    }

    public void setOverrideOnMeasure(boolean override) {
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
    }

    public void setVideoURI(Uri uri) {
    }
}
