/*
 * Checks that the Fullscreen view's fullscreen prop puts the activity window into sticky immersive
 * mode with short-edge cutout layout, and takes it back out.
 */
package com.mivevik.react.component.fullscreen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.WindowManager;

import com.mivevik.react.Host;

import org.junit.Test;

public class FullscreenViewTest extends Host {

    @Test
    public void turnsImmersiveModeOnAndOff() {
        View decor = activity.getWindow().getDecorView();
        // Only these three flags are required while fullscreen is on; any other bits set by the
        // view or the system are masked out.
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        FullscreenView view = view("Fullscreen", "fullscreen", true);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        setProps("Fullscreen", view, "fullscreen", false);
        // Turning fullscreen off must clear every visibility flag, not only these three, since the
        // whole value is compared with SYSTEM_UI_FLAG_VISIBLE.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
