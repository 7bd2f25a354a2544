package com.mivevik.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for RN's native bridge maps: Arguments.createMap() gives RN's own JavaOnlyMap, because
 * the native map needs RN's .so files, which can't load here. Listed in robolectric.properties.
 */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {

    @Implementation
    public static WritableMap createMap() {
        // RN itself returns a WritableNativeMap.
        return new JavaOnlyMap();
    }
}
