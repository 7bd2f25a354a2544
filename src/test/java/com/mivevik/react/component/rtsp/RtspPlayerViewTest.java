/*
 * Drives the RtspPlayer view against Robolectric's shadow media players to check when it opens,
 * plays, shows, reopens and retries a stream. Each player the view creates is appended to players,
 * so its size counts the opens and each entry's state shows how far that player got. Idling the
 * main looper delivers queued player callbacks and the view's delayed work.
 */
package com.mivevik.react.component.rtsp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.mivevik.react.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RtspPlayerViewTest extends Host {

    private static final String URL = "rtsp://localhost:8554/live";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Only URL has media info, a 60000 ms stream prepared with no delay; any other URL is
        // unknown to the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void opensPlaysAndShowsTheStream() {
        RtspPlayerView view = view("RtspPlayer", "url", URL, "playing", true);
        assertTrue(view.getKeepScreenOn());
        // Preparing completes only when queued main-looper work runs, so the player is STARTED
        // only after this idle.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        TextureView texture = (TextureView) view.getChildAt(0);
        // The texture stays fully transparent until a surface is available, then must be fully
        // opaque within 600 ms.
        assertEquals(0f, texture.getAlpha(), 0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, texture.getAlpha(), 0);

        // Detached and attached again, the texture's surface comes back and playback starts anew.
        SurfaceTexture kept = new SurfaceTexture(0);
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(kept);
        // Losing the surface releases the player, so the next available surface has to open a
        // second player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
    }

    @Test
    public void retriesAfterAFailureAndOpensNothingWhileNotPlaying() {
        view("RtspPlayer", "url", URL, "playing", false);
        shadowOf(getMainLooper()).idle();
        // A view that is not playing opens nothing, even after its pending work has run.
        assertEquals(0, players.size());

        RtspPlayerView failing = view("RtspPlayer", "url", "rtsp://localhost:8554/unknown", "playing", true);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, players.size());
        // The unknown URL fails, and within three seconds the view opens a second player for it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, players.size());

        // Once the view is dropped, no retry opens the stream again.
        drop("RtspPlayer", failing);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(2, players.size());
    }
}
