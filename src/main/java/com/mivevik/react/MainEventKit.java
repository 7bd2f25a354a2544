/*
 * Keeps one React context in a static field and forwards named events with a map payload to
 * JavaScript through the device event emitter.
 */
package com.mivevik.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MainEventKit {
    private static ReactApplicationContext reactContext;

    public static void init (ReactApplicationContext reactContext) {
        MainEventKit.reactContext = reactContext;
    }

    /**
     * Events emitted before init has stored a context are dropped without error; they are not
     * queued.
     */
    public static void emit (String eventName, WritableMap data) {
        if (null != reactContext)
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }
}
