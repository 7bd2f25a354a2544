package com.mivevik.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.mivevik.stubs.JsContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the RN host's part, registering MainPackage as an app does and printing what it
 * hands over. Run with: mvn -q test -Dtest=MainPackageExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainPackageExample {

    @Test
    public void register() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsContext context = new JsContext(RuntimeEnvironment.getApplication());
        // With print set, every event sent to JS is echoed alongside the printed names.
        context.print = true;
        // Modules that need the current activity find it resumed, as in a running app.
        context.onHostResume(activity);

        MainPackage mainPackage = new MainPackage();
        // These print in MainPackage's registration order, the same order MainPackageTest asserts.
        for (NativeModule module : mainPackage.createNativeModules(context)) {
            System.out.println("module " + module.getName());
        }
        for (ViewManager manager : mainPackage.createViewManagers(context)) {
            System.out.println("view " + manager.getName());
        }
    }
}
