/*
 * Shows the stream at url from a MediaPlayer in a TextureView, building a fresh TextureView each
 * time the player reports that it opened. The url and playing props each restart playback through
 * playOrStop. play and stop guard the running flag, so the player is opened at most once until it
 * is closed. One Handler runs the whole sequence: the player's open message adds a hidden
 * TextureView, its arriving surface queues PLAY to attach it, and SHOW makes it visible 450 ms
 * later while dropping the previous view and surface. An end or failure closes the player and
 * retries every 3 seconds until release clears the queue.
 */
package com.mivevik.react.component.rtsp;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivevik.media.MediaPlayer;
import com.facebook.react.uimanager.ThemedReactContext;

public class RtspPlayerView extends FrameLayout {

    /**
     * These codes share the switch below with MediaPlayer's message codes, which this same handler
     * also receives.
     */
    private static final int CUSTOM_MSG_PLAY = 1;
    private static final int CUSTOM_MSG_SHOW = 2;
    private static final int CUSTOM_MSG_RETRY = 3;
    /**
     * Built on the thread that constructs the view, so player messages and delayed steps all run
     * on that thread's looper.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage (Message msg) {
            switch (msg.what) {
                case CUSTOM_MSG_PLAY:
                    player.setDisplaySurfaceTexture(surfaceTexture);
                    handler.sendEmptyMessageDelayed(CUSTOM_MSG_SHOW, 450);
                    break;
                case CUSTOM_MSG_SHOW:
                    textureView.setAlpha(1f);
                    // After a new TextureView has been added, child 0 is the previous one, so a
                    // view is removed only when more than one exists.
                    if (getChildCount() > 1) removeViewAt(0);
                    // The previous surface is freed only once the new view is visible, so the last
                    // frame stays on screen until then.
                    if (null != oldSurfaceTexture) {
                        oldSurfaceTexture.release();
                        oldSurfaceTexture = null;
                    }
                    break;
                case CUSTOM_MSG_RETRY:
                    playOrStop();
                    break;
                // player opened the stream
                case MediaPlayer.MSG_OPEN:
                    player.play();
                    updateView();
                    break;
                // player stream ended or failed
                case MediaPlayer.MSG_END:
                case MediaPlayer.MSG_FAIL:
                    // The retry reopens with whatever url and playing hold 3000 ms later; each
                    // further failure schedules another retry.
                    stop();
                    handler.sendEmptyMessageDelayed(CUSTOM_MSG_RETRY, 3000);
                    break;
            }
            return true;
        }
    });
    /**
     * Measures and lays the view out again at its current size, so a TextureView added from native
     * code gets real bounds.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
            );
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    private MediaPlayer player;
    private ThemedReactContext context;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture oldSurfaceTexture;

    /**
     * playing and url mirror the props; running is true from open until close.
     */
    private boolean playing;
    private String url;
    private boolean running;

    public RtspPlayerView (ThemedReactContext context) {
        super(context);
        this.context = context;

        // The player posts its open, end and fail messages to the handler above.
        player = new MediaPlayer(handler);

        // TextureView draws only in a hardware-accelerated window, so the flag is set on the
        // activity's window.
        Window window = this.context.getCurrentActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Keeps the screen on only while this view is shown.
        setKeepScreenOn(true);
    }

    public void setPlaying (boolean playing) {
        this.playing = playing;
        playOrStop();
    }

    public void setUrl (String url) {
        this.url = url;
        playOrStop();
    }

    /**
     * Any prop change, even to the same value, closes and reopens the player; with playing false
     * or url null, only the close happens.
     */
    public void playOrStop () {
        // restart playback with the current url and playing state
        stop();
        play();
    }

    /**
     * Moves the current surface into oldSurfaceTexture for SHOW to free, then adds a new
     * transparent TextureView. The listener ignores callbacks once a newer view has replaced this
     * one.
     */
    private void updateView () {
        if (null != surfaceTexture) {
            oldSurfaceTexture = surfaceTexture;
            surfaceTexture = null;
        }
        final TextureView videoView = new TextureView(context);
        textureView = videoView;
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable (SurfaceTexture surface, int width, int height) {
                if (textureView != videoView) return;
                if (null == surfaceTexture) {
                    surfaceTexture = surface;
                    // PLAY attaches this surface to the player 50 ms later, and SHOW follows 450
                    // ms after that.
                    handler.sendEmptyMessageDelayed(CUSTOM_MSG_PLAY, 50);
                } else {
                    // A surface kept from a destroyed view is reattached, and playback, stopped
                    // when it was destroyed, starts again.
                    videoView.setSurfaceTexture(surfaceTexture);
                    play();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {
                // Returning false keeps the SurfaceTexture from being released, so it is stored
                // here for reuse when a surface becomes available again.
                if (textureView == videoView) {
                    stop();
                    surfaceTexture = surface;
                }
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated (SurfaceTexture surface) {

            }
        });

        videoView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        videoView.setAlpha(0f);
        addView(videoView);
    }

    /**
     * Each layout request also queues measureAndLayout, so natively added children are measured
     * even if React's layout pass skips them.
     */
    @Override
    public void requestLayout () {
        super.requestLayout();
        post(measureAndLayout);
    }

    /**
     * Both methods are synchronized and check running, so a repeated stop, or a play while already
     * open, does nothing.
     */
    private synchronized void play () {
        if (!playing || null == url || running) return;
        running = true;
        player.open(url);
    }

    private synchronized void stop () {
        if (!running) return;
        player.close();
        running = false;
    }

    /**
     * Called when the view is dropped, and from finalize; drops pending steps and retries, closes
     * the player and frees both surface textures.
     */
    void release () {
        // Clearing queued messages first keeps a pending RETRY or PLAY from reaching the player
        // after it is nulled below.
        handler.removeCallbacksAndMessages(null);
        running = false;
        if (null != player) {
            player.close();
            player = null;
        }

        if (null != surfaceTexture) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (null != oldSurfaceTexture) {
            oldSurfaceTexture.release();
            oldSurfaceTexture = null;
        }
    }

    @Override
    protected void finalize () throws Throwable {
        super.finalize();
        release();
        System.gc();
    }
}
