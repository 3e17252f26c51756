/*
 * Plays one video widget inside a region, as a BaseMedia whose view is a VideoView or a
 * TextureVideoView, picked by XmdsConfig.useVideoView(). When XmdsConfig.useMultipleDecoders()
 * holds, preLoad builds the view early on the UI thread and start only begins playback once
 * onPrepared has run; otherwise start builds the view and onPrepared plays it at once. onPrepared
 * works out an aspect-fitted rectangle, and startVideo applies it or the transIn animation, then
 * plays. Media with a duration above zero expire through the base start timer, while duration zero
 * media expire on completion, with a watchdog as a fallback. The flags startRequested, prepared,
 * videoStarted and prepareFailed carry state between these callbacks, and resetState clears them
 * on preload and stop.
 */
package uk.org.galrivio.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import uk.org.galrivio.logging.AppLog;
import uk.org.galrivio.player.LayoutParams;
import uk.org.galrivio.player.PlayerReporter;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.TextureVideoView;
import uk.org.galrivio.xmds.ErrorLogger;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.log.LogMessage;

/**
 * Layout -> Region -> Media(Video)
 * Video renderer
 */
public class VideoMedia2 extends BaseMedia {
    private final String videoLogTag = "XFA:VideoMedia";
    /**
     * Passed to setVideoURI when the view is built and quoted in the error log.
     */
    Uri videoUri;
    /**
     * Set by preLoad from the decoder config and cleared by resetState; start reads it to choose
     * between building the view now and waiting for onPrepared.
     */
    private boolean useMultipleDecoders = false;

    private boolean viewCreated = false;
    /**
     * Set by start. onPrepared starts playback straight away only when this is true or multiple
     * decoders are off, and onError schedules expiry only when it is true.
     */
    private boolean startRequested = false;
    private boolean videoStarted = false;
    private boolean prepared = false;
    /**
     * Set by the error listener; a later start then expires after one second instead of playing.
     */
    private boolean prepareFailed = false;
    /**
     * Length in milliseconds from MediaPlayer.getDuration, used to time the duration zero
     * watchdog.
     */
    private int videoDuration = 0;

    // The expiry handler is used on duration 0 videos to check that we have expired
    // when we should have, and to force expiry if not.
    private Handler expiryHandler;

    /**
     * Watchdog for duration zero media, posted on expiryHandler by startVideo and removed by
     * releaseVideoView.
     */
    private final Runnable playingCheck = () -> checkPlaying();

    /**
     * Resume point in milliseconds: applied with seekTo before playback when above zero, and
     * handed back to the base start so the timer is shortened by it.
     */
    private long seekPosition = 0;

    // Video
    private WeakReference<TextureVideoView> textureViewRef;
    private WeakReference<VideoView> videoViewRef;
    /**
     * Aspect-fitted bounds computed in onPrepared; startVideo applies them when there is no
     * transIn animation.
     */
    private LayoutParams videoRect;

    public VideoMedia2() {
    }

    @Override
    public void markInitialised() {
        super.markInitialised();
        // A showFullScreen value of "1" swaps the media bounds for the whole layout area, so
        // onPrepared later fits the video to the full layout.
        if (getOptions().getOption("showFullScreen", "0").equals("1")) {
            LayoutParams fullScreen = region.layout.getArea();
            left = fullScreen.left;
            top = fullScreen.top;
            width = fullScreen.width;
            height = fullScreen.height;
        }
    }

    @Override
    public boolean isReady() {
        return isInitialised();
    }

    @Override
    public void preLoad() {
        AppLog.forTag(videoLogTag).debug("preLoad: %s", describe());
        // While a stop is still in progress the preload is only recorded; the base stop then
        // queues preLoad again after 500 ms.
        if (isStopping()) {
            AppLog.forTag(videoLogTag).debug("preLoad: still stopping %s", describe());
            requestPreload();
            return;
        }

        resetState();

        // With multiple decoders the view is created, and so preparation begins, ahead of start;
        // otherwise nothing is built until start.
        if (XmdsConfig.useMultipleDecoders()) {
            // call create now on the UI thread.
            useMultipleDecoders = true;
            AppLog.forTag(videoLogTag).debug("preLoad: use multiple decoders, calling create video. %s", describe());
            player.runOnUiThread(createViewRunnable);
        } else {
            AppLog.forTag(videoLogTag).debug("preLoad: do not use multiple decoders. %s", describe());
        }

        super.preLoad();
    }

    @Override
    public void start(int startPoint) throws Exception {
        AppLog.forTag(videoLogTag).debug("start: Video %s start on position %s", describe(), startPoint);
        startRequested = true;
        if (prepareFailed) {
            // media player onError told us that we cannot play this video
            AppLog.forTag(videoLogTag).error("start: %s, prepare has already failed, so expire forthwith", describe());
            // schedule durationElapsed in 1 second
            handler.postDelayed(durationElapsed, 1000);
            return;
        }

        this.seekPosition = startPoint;

        // Single decoder path: the view is built now, and because startRequested is already true,
        // onPrepared will start playback.
        if (!useMultipleDecoders) {
            // simple path for devices that dont support multiple decoders.
            createVideoView();
        } else {
            // is video prepared & started
            if (prepared && !videoStarted) {
                // Already prepared, so play now; if not yet prepared, onPrepared sees
                // startRequested and starts playback itself.
                startVideo(getView());
            } else {
                AppLog.forTag(videoLogTag).debug("start: Waiting for onPrepare to finish: %s", describe());
            }
        }
    }

    @Override
    public void stop() {
        AppLog.forTag(videoLogTag).debug("stop: %s", describe());
        // Flags are cleared before the view is released, and the base stop then posts the END stat
        // and cancels durationElapsed.
        resetState();
        releaseVideoView();
        super.stop();
    }

    @Override
    public void release() {
        releaseVideoView();
        super.release();
    }

    /**
     * Stops playback, takes the view out of the layout, drops the reference and cancels the
     * watchdog; any exception is only logged.
     */
    private void releaseVideoView() {
        try {
            if (textureViewRef != null) {
                TextureVideoView textureView = textureViewRef.get();
                if (textureView.isPlaying()) {
                    textureView.stopPlayback();
                }

                removeViewFromScene();
                textureViewRef.clear();
                textureViewRef = null;
            }

            if (videoViewRef != null) {
                VideoView videoView = videoViewRef.get();
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }

                removeViewFromScene();
                videoViewRef.clear();
                videoViewRef = null;
            }

            if (expiryHandler != null && playingCheck != null) {
                expiryHandler.removeCallbacks(playingCheck);
                expiryHandler = null;
            }
        } catch (Exception e) {
            Log.e(videoLogTag, "Unknown error in stop. " + describe() + ", e = " + e.getMessage());
        }
    }

    private void resetState() {
        startRequested = false;
        useMultipleDecoders = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;
    }

    /**
     * Posted through runOnUiThread, because Android views must be created and added on the UI
     * thread.
     */
    private final Runnable createViewRunnable = () -> createVideoView();

    private void checkPlaying() {
        // after duration 0 videos timeout, if we are still playing forcibly stop them
        if (!isExpired() && player != null) {
            player.runOnUiThread(durationElapsed);
            ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.INFO, videoLogTag, "PlayingCheck. We should have expired by now, force expiring."));
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        // Loop if the media is set to loop, otherwise expire duration 0 media.
        try {
            // Looping applies only to media with a duration above zero, where the base timer still
            // ends playback. At duration zero, completion itself is the expiry. A duration above
            // zero without loop does nothing here.
            if (duration > 0 && options.getOption("loop", "0").equals("1")) {
                if (!mp.isPlaying()) {
                    // Mute is applied again before restarting.
                    muteIfNeeded(mp);
                    mp.start();
                }
                mp.seekTo(0);
            } else if (duration == 0) {
                player.runOnUiThread(durationElapsed);
            }
        } catch (Exception e) {
            ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, videoLogTag, "Exception in onCompletion: " + e.getMessage()));
        }
    }

    private final MediaPlayer.OnCompletionListener completionListener = this::onPlaybackComplete;

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Recorded first, so that a start arriving after the error expires instead of playing.
            prepareFailed = true;
            try {
                AppLog.forTag(videoLogTag).warn("Cannot display video. Uri=%s. What=%s. Extra=%s", videoUri, what, extra);
                AppLog.forTag(videoLogTag).error("mOnErrorListener: %s", describe());
                // A media server that died is not reported as an unsupported-video fault.
                if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    if (XmdsConfig.shouldReportFaults()) {
                        PlayerReporter.getInstance(player).reportFault(options.getValue("uri"), "Unsupported Video. What=" + what + ". Extra=" + extra + ".");
                    }
                }

                // expire in 1 second if start has already been requested
                if (startRequested)
                    handler.postDelayed(durationElapsed, 1000);
            } catch (Exception ex) {
                ErrorLogger.queue(new LogMessage(player.getApplicationContext(), LogMessage.ERROR, videoLogTag, "Exception in onError: " + ex.getMessage()));
            }

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AppLog.forTag(videoLogTag).debug("onPrepared: %s, region running: %s", describe(), isInitialised());

            // A callback arriving after stop or release, when the media is no longer initialised,
            // is ignored.
            if (!isInitialised()) {
                // The media is no longer initialised, so do nothing.
                return;
            }

            try {
                View view = getView();
                if (view == null) {
                    throw new Exception("VideoView is null");
                }

                this.onPreparedInner(mp, view);
            } catch (Exception ex) {
                AppLog.forTag(videoLogTag).error("onPrepared: %s, e: %s", describe(), ex.getMessage());
                // Any failure while preparing, including a missing view, expires the media after
                // one second.
                if (player != null && durationElapsed != null) {
                    // expire in 1 second
                    handler.postDelayed(durationElapsed, 1000);
                }
            }
        }

        private void onPreparedInner(MediaPlayer mp, View view) throws Exception {
            videoDuration = mp.getDuration();
            // Looping is handled in onPlaybackComplete, which keeps the loop option for media with
            // a duration above zero.
            mp.setLooping(false);

            muteIfNeeded(mp);

            int newWidth = width;
            int newHeight = height;
            int newTop = top;
            int newLeft = left;

            if (options.getOption("scaleType", "aspect").equals("aspect")) {
                float videoSizeAspect = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                // Region 800x800 with a 1920x1080 video: the aspect is 1.78, which is above 1.0,
                // so the height becomes (int)(800 / 1.78) = 450, and with middle alignment the top
                // moves down by (800 - 450) / 2 = 175.
                if (videoSizeAspect > ((float) newWidth / (float) newHeight)) {
                    // Fit to width
                    newHeight = (int) ((float) width / videoSizeAspect);

                    String valign = options.getOption("valign", "middle");
                    if (valign.equals("middle")) {
                        newTop = newTop + ((height - newHeight) / 2);
                    } else if (valign.equals("bottom")) {
                        newTop = newTop + (height - newHeight);
                    }
                } else {
                    // Fit to height
                    newWidth = (int) (videoSizeAspect * height);

                    String align = options.getOption("align", "center");
                    if (align.equals("center")) {
                        newLeft = newLeft + ((width - newWidth) / 2);
                    } else if (align.equals("right")) {
                        newLeft = newLeft + (width - newWidth);
                    }
                }
            }

            // LayoutParams takes top, left, width and height in that order. Any scaleType other
            // than aspect keeps the full media bounds.
            videoRect = new LayoutParams(newTop, newLeft, newWidth, newHeight);

            prepared = true;

            // Waiting here is picked up later by start, which sees prepared true and videoStarted
            // false.
            if (XmdsConfig.useMultipleDecoders() && !startRequested) {
                // Don't call start on prepared as we might not be
                // ready to start yet; start will start the video
                // once it is requested.
            } else {
                // start on prepared
                startVideo(view);
            }
        }
    };

    /* *****************************************************************************
     * Main guts of the VideoMedia class
     * ****************************************************************************/


    /**
     * Start playing the prepared video view
     */
    private void startVideo(View view) throws Exception {
        AppLog.forTag(videoLogTag).debug("startVideo called: %s", describe());
        // Set first, so start does not call this again once playback has begun. A duration of 30
        // with a seekPosition of 10000 gives a base timer of 30000 - 10000 = 20000 ms; a seek at
        // or beyond the duration falls back to the full 30000 ms.
        videoStarted = true;

        if (duration == 0) {
            expiryHandler = new Handler();
            expiryHandler.postDelayed(playingCheck, videoDuration + 20000 + getTimeoutDelay());
        }

        // The animation targets the full media bounds rather than videoRect; if building or
        // starting it throws, the code falls back to placing the view at videoRect.
        boolean animationIn = options.getBoolean("transIn");
        if (animationIn) {
            try {
                LayoutParams fadeToRect = new LayoutParams(this.top, this.left, this.width, this.height);
                options.createAnimator(region.layout.getArea(), view, fadeToRect, "transIn", "transInDuration", "transInDirection").start();
            } catch (Exception e) {
                animationIn = false;
            }
        }

        // Without an animation in, set the final layout position directly
        if (!animationIn) {
            // In the VideoView path, applyDefaultTransition left the view offset by the layout
            // size, and this moves it to its final place.
            view.setLayoutParams(new android.widget.AbsoluteLayout.LayoutParams(videoRect.width, videoRect.height, videoRect.left, videoRect.top));
        }

        // Just play
        requestLayoutAndPlay(view);

        // time to expiry
        if (this.duration == 0) {
            // Duration zero does not call the base start, so no expiry timer runs; the media ends
            // through completion or the watchdog, and only the START stat and the child audio are
            // handled here.
            reportStart();

            // start child if we have to for audio? do this per media not per
            // layout.
            startNextChild();
        } else {
            // call base method to schedule durationElapsed.
            super.start((int) seekPosition);
        }
    }

    /**
     * Request a layout and start playback, seeking first if needed
     */
    private void requestLayoutAndPlay(View view) {
        // View.isInLayout exists only from API 18, and checking it avoids requesting a layout
        // during a layout pass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!view.isInLayout()) {
                view.requestLayout();
            }
        } else {
            view.requestLayout();
        }

        if (view instanceof VideoView) {
            VideoView videoView = (VideoView) view;
            if (seekPosition > 0) {
                videoView.seekTo((int) seekPosition);
            }

            if (!videoView.isPlaying()) {
                videoView.start();
            }
        } else {
            // Any view that is not a VideoView is treated as a TextureVideoView.
            TextureVideoView textureVideoView = (TextureVideoView) view;
            if (seekPosition > 0) {
                textureVideoView.seekTo((int) seekPosition);
            }

            if (!textureVideoView.isPlaying()) {
                textureVideoView.start();
            }
        }
    }

    @Override
    public View getView() {
        // The texture view reference is checked first; null comes back when no view has been built
        // or the referent has been collected.
        if (textureViewRef != null) {
            return textureViewRef.get();
        }

        if (videoViewRef != null) {
            return videoViewRef.get();
        }

        return null;
    }

    @Override
    public boolean hasView() {
        // True as soon as either reference exists, even if its referent has since been collected.
        return textureViewRef != null || videoViewRef != null;
    }

    @Override
    public long getElapsedTime() {
        // Duration zero media never set the base startedAt, so the elapsed time is read from the
        // playback position of whichever view the config selects.
        if (this.duration == 0) {
            if (XmdsConfig.useVideoView()) {
                VideoView videoView = videoViewRef.get();
                return videoView.getCurrentPosition();
            }

            TextureVideoView textureVideoView = textureViewRef.get();
            return textureVideoView.getCurrentPosition();
        } else {
            return super.getElapsedTime();
        }
    }


    // Create the View
    private void createVideoView() {
        AppLog.forTag(videoLogTag).debug("createViewVideo: %s", describe());

        // A queued creation that runs after the media stopped being initialised does nothing.
        if (!isInitialised()) {
            AppLog.forTag(videoLogTag).error("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        if (viewCreated) {
            AppLog.forTag(videoLogTag).error("createViewVideo: %s, already finished", describe());
        }

        if (XmdsConfig.useVideoView()) {
            VideoView videoView;
            // Stretching is done here with StretchVideoView, whereas the texture variant uses
            // setOverrideOnMeasure instead.
            if (options.getOption("scaleType", "aspect").equals("aspect")) {
                videoView = new VideoView(player.getApplicationContext());
            } else {
                videoView = new StretchVideoView(player.getApplicationContext());
            }

            videoViewRef = new WeakReference<>(videoView);

            // Makes sure the listeners have a handler to post durationElapsed on.
            ensureHandler();

            // Handle the completed event
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            // Preparation happens asynchronously, and preparedListener runs once the source is
            // ready.
            videoView.setVideoURI(videoUri);

            // Position the view for the transition in
            applyDefaultTransition();
        } else {
            TextureVideoView videoView = new TextureVideoView(player.getApplicationContext(), null);
            textureViewRef = new WeakReference<>(videoView);

            // Stretch to fill when the aspect ratio is not kept
            boolean aspectRatio = options.getOption("scaleType", "aspect").equals("aspect");
            if (!aspectRatio) {
                videoView.setOverrideOnMeasure(true);
            }

            ensureHandler();

            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            videoView.setVideoURI(videoUri);
        }

        // add view to the scene
        addViewToScene();
        // Only a completed build sets this; resetState clears it.
        viewCreated = true;
    }

    private void muteIfNeeded(MediaPlayer mp) {
        if (options.getOption("mute", "0").equals("1")) {
            // Silences both channels; called on prepare and again on each loop restart.
            mp.setVolume(0.0F, 0.0F);
        }
    }
}
