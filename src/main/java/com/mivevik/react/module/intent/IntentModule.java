/*
 * Exposes to JS, as the module named "Intent", calls that open the system settings screen or the
 * Wi-Fi network picker by starting an intent from the current activity, and one that sends the
 * app's task to the background. The two openers resolve their promise once startActivity returns
 * and reject it with whatever was thrown; a null promise is simply skipped.
 */
package com.mivevik.react.module.intent;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * App intents
 */
public class IntentModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    public IntentModule(ReactApplicationContext reactContext){
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName(){
        return "Intent";
    }

    @ReactMethod
    public void openSettingsPage(Promise promise){
        try {
            Intent intent = new Intent();//设置中
            intent.setAction(Settings.ACTION_SETTINGS);
            // With no current activity this dereference throws, and the catch below rejects the
            // promise.
            getCurrentActivity().startActivity(intent);

            if (promise != null)
            promise.resolve(null);
        } catch (Throwable t) {
            t.printStackTrace();

            if (promise != null)
            promise.reject(t);
        }
    }

    @ReactMethod
    public void openWifiPickPage(Promise promise){
        try{
            Intent intent = new Intent();//选择wifi连接
            // The action is given as a plain string rather than a Settings constant.
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            getCurrentActivity().startActivity(intent);

            if (promise != null)
            promise.resolve(null);
        } catch (Throwable t) {
            t.printStackTrace();

            if (promise != null)
            promise.reject(t);
        }
    }

    @ReactMethod
    public void moveTaskToBack(){
        // With no current activity (a reload, or the app in the background) there is nothing to move.
        Activity activity = reactContext.getCurrentActivity();
        if (activity != null) activity.moveTaskToBack(true);
    }
}
