package com.mivevik.media;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * Plays one stream through Android's own media player and reports its state to a handler as
 * messages whose what is a four-letter code.
 */
public class MediaPlayer {

    /** 'OPEN': the stream is prepared and can be played. */
    public static final int MSG_OPEN = 1330660686;
    /** 'END ': the stream ended. */
    public static final int MSG_END = 1162757152;
    /** 'FAIL': the stream could not be opened or failed while playing. */
    public static final int MSG_FAIL = 1178683724;

    private final Handler handler;
    private android.media.MediaPlayer player;
    private Surface surface;

    public MediaPlayer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Closes any earlier stream, then prepares url asynchronously; OPEN or FAIL follows.
     */
    public void open(String url) {
        // close() also releases the display surface, so the new player shows nothing until
        // setDisplaySurfaceTexture is called again.
        close();
        final android.media.MediaPlayer mp = new android.media.MediaPlayer();
        // This is set before any listener can fire, so send() accepts this player's callbacks and
        // drops those of the player just closed.
        player = mp;
        mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer p) {
                send(p, MSG_OPEN);
            }
        });
        mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer p) {
                send(p, MSG_END);
            }
        });
        mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer p, int what, int extra) {
                send(p, MSG_FAIL);
                // Returning true marks the error as handled, so Android does not also call the
                // completion listener, and no END follows a FAIL.
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Throwable t) {
            t.printStackTrace();
            send(mp, MSG_FAIL);
        }
    }

    public void play() {
        if (player != null) player.start();
    }

    public void close() {
        if (player != null) {
            player.release();
            player = null;
        }
        releaseSurface();
    }

    public void setDisplaySurfaceTexture(SurfaceTexture surfaceTexture) {
        releaseSurface();
        if (surfaceTexture != null) surface = new Surface(surfaceTexture);
        // With no texture the surface is null, which leaves the player without video output.
        if (player != null) player.setSurface(surface);
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Messages from a player that has since been closed or replaced are dropped.
     */
    private void send(android.media.MediaPlayer from, int what) {
        if (from == player) handler.sendEmptyMessage(what);
    }
}
