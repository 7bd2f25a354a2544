package com.mivevik.stubs;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for RN's JS side: a ReactApplicationContext whose device event emitter records each
 * (event name, map) that native code sends to JavaScript, and prints it when print is set.
 */
public class JsContext extends ReactApplicationContext {

    public boolean print;
    private final List<Object[]> events = new ArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                if (print) System.out.println("event " + eventName + " " + data);
                synchronized (events) {
                    events.add(new Object[]{eventName, data});
                    events.notifyAll();
                }
            }
        };

    public JsContext(Context base) {
        super(base);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Any interface asked for gives this recorder, unlike RN, which gives the requested JS
        // module.
        return (T) emitter;
    }

    /**
     * Takes the first recorded event of this name and type out of the record, waiting up to
     * timeoutMs for it; gives its map, or null when none came.
     */
    public ReadableMap take(String eventName, String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (events) {
            while (true) {
                for (Object[] event : events) {
                    ReadableMap map = (ReadableMap) event[1];
                    if (event[0].equals(eventName) && type.equals(map.getString("type"))) {
                        events.remove(event);
                        return map;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                events.wait(left);
            }
        }
    }
}
