/*
 * Tests the wallpaper choice screen in both of its modes, which are picked by the lockscreen extra
 * passed to open. In normal mode, picking a tile moves the check mark and the choice is written to
 * the package-named preferences on pause. In lockscreen mode, back and screen-off both close the
 * screen. A picked gallery image leads to a crop request.
 */
package com.elvenex.brightlight.setting.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.elvenex.BrightLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The wallpaper choice. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSelectActivityTest {

    private static ActivityController<WallpaperSelectActivity> open(boolean lockscreen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperSelectActivity.class)
                .putExtra("lockscreen", lockscreen);
        return Robolectric.buildActivity(WallpaperSelectActivity.class, intent).setup();
    }

    @Test
    public void pickedTileIsCheckedAndStoredOnPause() {
        ActivityController<WallpaperSelectActivity> controller = open(false);
        WallpaperSelectActivity activity = controller.get();
        // Before any pick, the check icon for tile 1 is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wallicon1).getVisibility());

        activity.findViewById(R.id.iv_wallpaper3).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_wallicon3).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_wallicon1).getVisibility());
        // The choice reaches the preferences only at pause. Tile 3 is stored as wallpaper 2 (tile
        // number minus one, the index that the lock screen test turns into wallpaper3) and as
        // wallpaper_state 3.
        controller.pause();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("wallpaper", -1));
        assertEquals(3, prefs.getInt("wallpaper_state", -1));
    }

    @Test
    public void inLockscreenModeScreenOffClosesAndBackReturnsToTheLockScreen() {
        WallpaperSelectActivity activity = open(true).get();
        // In lockscreen mode, back goes to LockScreenActivity and finishes this screen.
        activity.onBackPressed();
        assertEquals(LockScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        WallpaperSelectActivity other = open(true).get();
        // A system broadcast that needs a looper pass before it reaches the screen's receiver. In
        // lockscreen mode it closes the screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void pickedImageStartsTheCrop() {
        WallpaperSelectActivity activity = open(false).get();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result is delivered directly with request code 0. The crop request that follows uses
        // code 1 and keeps the picked URI as its data.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(1, crop.requestCode);
    }
}
