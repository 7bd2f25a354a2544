/*
 * Exposes FullscreenView to JavaScript as the Fullscreen component and passes its boolean
 * fullscreen prop to the view.
 */
package com.mivevik.react.component.fullscreen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class FullscreenViewManager extends SimpleViewManager<FullscreenView> {

    private ReactApplicationContext reactContext;

    @Override
    protected FullscreenView createViewInstance (ThemedReactContext reactContext) {
        return new FullscreenView(reactContext);
    }

    public FullscreenViewManager (ReactApplicationContext context) {
        reactContext = context;
    }

    /**
     * Because of defaultBoolean, removing the prop in JavaScript calls this with false, which
     * restores the normal window.
     */
    @ReactProp(name = "fullscreen", defaultBoolean = false)
    public void setFullscreen (FullscreenView view, boolean fullscreen) {
        view.setFullscreen(fullscreen);
    }

    @Override
    public String getName() {
        return "Fullscreen";
    }
}
