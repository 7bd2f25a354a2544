/*
 * Registers the app's native modules and view managers with React Native. Both factory methods
 * store the context in MainEventKit before building anything, so events can be emitted whichever
 * factory the framework calls first.
 */
package com.mivevik.react;

import com.mivevik.react.component.fullscreen.FullscreenViewManager;
import com.mivevik.react.component.rtsp.RtspPlayerViewManager;
import com.mivevik.react.module.exithandler.ExitHandlerModule;
import com.mivevik.react.module.intent.IntentModule;
import com.mivevik.react.module.socket.SocketTcpClientModule;
import com.mivevik.react.module.socket.SocketUdpServerModule;
import com.mivevik.react.module.yuv.YuvModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class MainPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules (ReactApplicationContext reactContext) {
        // A second call from createViewManagers overwrites this with the context passed there.
        MainEventKit.init(reactContext);
        List<NativeModule> modules = new ArrayList<>();

        modules.add(new SocketTcpClientModule(reactContext));
        modules.add(new SocketUdpServerModule(reactContext));
        modules.add(new ExitHandlerModule(reactContext));
        modules.add(new IntentModule(reactContext));
        modules.add(new YuvModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers (ReactApplicationContext reactContext) {
        MainEventKit.init(reactContext);
        List<ViewManager> manager = new ArrayList<>();

        // JavaScript sees these under each manager's getName result, here RtspPlayer and
        // Fullscreen.
        manager.add(new RtspPlayerViewManager(reactContext));
        manager.add(new FullscreenViewManager(reactContext));

        return manager;
    }
}
