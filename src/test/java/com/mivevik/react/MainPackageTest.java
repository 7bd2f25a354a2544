/*
 * Checks what MainPackage registers and that a module's events reach JavaScript. Module names are
 * collected before view manager names, so the asserted list fixes both the set and the creation
 * order. The TCP client found along the way then shows that events land in the JsContext record.
 */
package com.mivevik.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.mivevik.react.module.socket.SocketTcpClientModule;
import com.mivevik.stubs.JsContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPackageTest {

    @Test
    public void registersModulesAndViewsAndCarriesTheirEventsToJs() throws Exception {
        JsContext context = new JsContext(RuntimeEnvironment.getApplication());
        MainPackage mainPackage = new MainPackage();
        List<String> names = new ArrayList<>();
        SocketTcpClientModule tcp = null;
        for (NativeModule module : mainPackage.createNativeModules(context)) {
            names.add(module.getName());
            if (module instanceof SocketTcpClientModule) tcp = (SocketTcpClientModule) module;
        }
        for (ViewManager manager : mainPackage.createViewManagers(context)) names.add(manager.getName());
        assertEquals(Arrays.asList("SocketTcpClient", "SocketUdpServer", "ExitHandler", "Intent", "Yuv",
            "RtspPlayer", "Fullscreen"), names);

        // With no connection and a null promise, disconnect still emits DISCONNECT at once: take
        // waits 0 ms, so an event that came later would fail the test.
        tcp.disconnect(null);
        assertNotNull(context.take("SocketTcpClient", "DISCONNECT", 0));
    }
}
