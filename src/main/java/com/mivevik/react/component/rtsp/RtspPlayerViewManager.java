/*
 * Exposes RtspPlayerView to JavaScript as RtspPlayer and forwards its url and playing props. When
 * React drops the view, the manager releases the view's player and surfaces.
 */
package com.mivevik.react.component.rtsp;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RtspPlayerViewManager extends SimpleViewManager<RtspPlayerView> {

    private ReactApplicationContext reactContext;

    @Override
    protected RtspPlayerView createViewInstance (ThemedReactContext reactContext) {
        return new RtspPlayerView(reactContext);
    }

    public RtspPlayerViewManager (ReactApplicationContext context) {
        reactContext = context;
    }

    @ReactProp(name = "url")
    public void setUrl (RtspPlayerView view, String url) {
        view.setUrl(url);
    }

    /**
     * playing defaults to true, so a view given only a url starts playing; the props may arrive in
     * either order because each setter restarts playback.
     */
    @ReactProp(name = "playing", defaultBoolean = true)
    public void setPlaying (RtspPlayerView view, boolean playing) {
        view.setPlaying(playing);
    }

    /**
     * Frees the player and surfaces as soon as React drops the view, without waiting for finalize.
     */
    @Override
    public void onDropViewInstance (RtspPlayerView view) {
        super.onDropViewInstance(view);
        view.release();
    }

    @Override
    public String getName() {
        return "RtspPlayer";
    }
}
