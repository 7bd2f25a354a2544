package com.mivevik.react.component.rtsp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.WindowManager;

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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void opensPlaysAndShowsTheStream() {
        RtspPlayerView view = view("RtspPlayer", "url", URL, "playing", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        TextureView texture = (TextureView) view.getChildAt(0);
        assertEquals(0f, texture.getAlpha(), 0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1f, texture.getAlpha(), 0);
    }

    @Test
    public void retriesAfterAFailureAndOpensNothingWhileNotPlaying() {
        view("RtspPlayer", "url", URL, "playing", false);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, players.size());

        view("RtspPlayer", "url", "rtsp://localhost:8554/unknown", "playing", true);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, players.size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, players.size());
    }
}
