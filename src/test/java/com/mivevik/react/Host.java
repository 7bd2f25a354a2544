package com.mivevik.react;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.mivevik.stubs.JsContext;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins MainPackage to a resumed activity and the JS side as the RN host does, and hands the tests
 * its modules and views by name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    protected Activity activity;
    protected JsContext context;
    private List<NativeModule> modules;
    private List<ViewManager> managers;

    @Before
    public void startHost() {
        // setup() drives the activity to resumed, and onHostResume makes it the modules' current
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new JsContext(RuntimeEnvironment.getApplication());
        // Without this, getCurrentActivity() gives null. IntentModuleTest undoes it with
        // onHostDestroy to test the rejections.
        context.onHostResume(activity);
        MainPackage mainPackage = new MainPackage();
        // @Before runs for each test, so every test gets fresh modules and managers.
        modules = mainPackage.createNativeModules(context);
        managers = mainPackage.createViewManagers(context);
    }

    @SuppressWarnings("unchecked")
    protected <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            // The first module with the name wins, and an unknown name fails the test.
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("no module " + name);
    }

    /** Makes the named view as the host does, then sets the given name, value pairs as props. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String name, Object... props) {
        // Every view gets tag 1. The nulls give it no initial props or state, so props come only
        // through setProps.
        View view = manager(name).createView(1, new ThemedReactContext(context, activity), null, null, null);
        setProps(name, view, props);
        return (T) view;
    }

    protected void setProps(String name, View view, Object... props) {
        // props alternate name and value. updateProps calls the manager's prop setters as the host
        // does.
        ViewManagerPropertyUpdater.updateProps(manager(name), view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    /** Drops the named view as the host does when it is unmounted. */
    protected void drop(String name, View view) {
        manager(name).onDropViewInstance(view);
    }

    private ViewManager manager(String name) {
        for (ViewManager manager : managers) {
            if (manager.getName().equals(name)) return manager;
        }
        throw new AssertionError("no view " + name);
    }
}
