/*
 * Checks the Intent module against the activity that Host resumes. Each page call starts an
 * activity with its own action and resolves; with no current activity, each call rejects instead.
 */
package com.mivevik.react.module.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.mivevik.react.Host;
import com.mivevik.stubs.JsPromise;

import org.junit.Test;

public class IntentModuleTest extends Host {

    @Test
    public void opensSettingsAndWifiPagesFromTheCurrentActivity() {
        IntentModule intent = module("Intent");
        JsPromise settings = new JsPromise();
        intent.openSettingsPage(settings);
        assertTrue(settings.resolved);
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so the
        // next check sees the Wi-Fi intent.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        JsPromise wifi = new JsPromise();
        intent.openWifiPickPage(wifi);
        assertTrue(wifi.resolved);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rejectsWithNoCurrentActivity() {
        IntentModule intent = module("Intent");
        // Destroying the host leaves the context with no current activity.
        context.onHostDestroy();
        JsPromise settings = new JsPromise();
        intent.openSettingsPage(settings);
        assertNotNull(settings.rejection);
        JsPromise wifi = new JsPromise();
        intent.openWifiPickPage(wifi);
        assertNotNull(wifi.rejection);
        // moveTaskToBack returns nothing; here it only has to run without throwing.
        intent.moveTaskToBack();
    }
}
