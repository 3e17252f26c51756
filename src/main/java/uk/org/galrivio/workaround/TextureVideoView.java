/*
 * Plays a video on a TextureView through one MediaPlayer, joining two lifecycles that can complete
 * in either order: the player is made by setVideoURI and the drawing Surface by the texture
 * callbacks. Each side attaches the Surface if the other already exists. Video size reports from
 * the player drive onMeasure, which fits the video's aspect into the layout size unless the
 * override is set. Detaching from the window releases the player.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * A video on a TextureView, played by a MediaPlayer that is opened when the URI is set and drawn
 * once the view's surface is there. It keeps the video's aspect within its layout size unless
 * told to fill it (setOverrideOnMeasure).
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private Surface surface;
    private boolean overrideOnMeasure = false;
    /**
     * Stays 0 until the player reports a size, and onMeasure fits no aspect while either dimension
     * is 0.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the view learn when its Surface exists, so it can be handed to the player.
        setSurfaceTextureListener(this);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * seekTo, start and getCurrentPosition call the player directly, so they need setVideoURI
     * first and no stopPlayback since.
     */
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void start() {
        mediaPlayer.start();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void setOverrideOnMeasure(boolean override) {
        overrideOnMeasure = override;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    /**
     * Opens the video with the listeners set before; a file that cannot be opened goes to the
     * error listener.
     */
    public void setVideoURI(Uri uri) {
        // The listeners are copied now; setting one after this call does not reach this player.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            // Without a Surface yet, onSurfaceTextureAvailable attaches it later.
            if (surface != null)
                mediaPlayer.setSurface(surface);
            // Returns at once; the prepared listener fires when the video is ready, and only then
            // may start run.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        if (!overrideOnMeasure && videoWidth > 0 && videoHeight > 0) {
            // Compares aspects by cross-multiplying to avoid fractions: a 1920x1080 video in
            // 1920x1200 gives 2,304,000 > 2,073,600, so height becomes 1080; a 1080x1920 video in
            // 1920x1080 is not wider, so width becomes 1080*1080/1920 = 607 after integer
            // division.
            if (videoWidth * height > width * videoHeight)
                height = width * videoHeight / videoWidth;
            else
                width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null)
            mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /**
     * A view taken off the screen lets its player go, playing or not.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
