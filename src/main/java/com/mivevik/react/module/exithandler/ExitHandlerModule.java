package com.mivevik.react.module.exithandler;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exit the app
 */
public class ExitHandlerModule extends ReactContextBaseJavaModule {

    public ExitHandlerModule(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName(){
        // JS looks this module up by this name, and MainPackageTest expects it.
        return "ExitHandler";
    }

    @ReactMethod
    public void exit(){
        // Finishes the current activity, if any, then ends the app's own process.
        Activity activity = getCurrentActivity();
        if (activity != null) activity.finish();
        // This ends the process without waiting for finish() to complete.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
