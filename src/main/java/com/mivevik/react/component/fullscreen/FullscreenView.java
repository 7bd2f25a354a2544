/*
 * A view with no content whose one job is switching the hosting activity's window between
 * immersive fullscreen and normal mode. FullscreenViewManager calls setFullscreen from the
 * fullscreen prop. The change is made to window-wide state, not to this view.
 */
package com.mivevik.react.component.fullscreen;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.uimanager.ThemedReactContext;

public class FullscreenView extends View {

    private ThemedReactContext context;

    public FullscreenView(ThemedReactContext context) {
        super(context);
        this.context = context;
    }

    public void setFullscreen (boolean fullscreen) {
        // Works on the current activity's window, so the change covers the whole screen and is not
        // undone when this view is removed unless fullscreen is set to false first.
        Window window = context.getCurrentActivity().getWindow();
        if (fullscreen) {
            // System UI flags are set only on API 23 and up, and the cutout step only on API 28
            // and up, so on older devices this branch changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                );
            }

            // Lets the window draw past the screen limits and into the display cutout on the short
            // edges, so content can fill notched screens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        } else {
            // Setting SYSTEM_UI_FLAG_VISIBLE clears every system UI flag at once, including any
            // not set by the branch above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                window.setAttributes(lp);
            }
        }
    }
}
