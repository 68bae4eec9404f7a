/*
 * Drives the incoming-call overlay from start to finish under Robolectric. A fake contacts
 * provider answers the number lookup and the photo query. phoneState sets the shadow telephony
 * state and passes a PHONE_STATE intent straight to CallShowReceiver, and ring() then builds
 * CallShowService from the intent that the receiver asked to start. setUp must run before any of
 * this: it registers the provider, grants contact access, turns the feature on with effect
 * position 4 and allows overlay windows. Overlays are read back from the shadow window manager, so
 * the tests check which views were added and removed, not what is drawn.
 */
package com.elvenex.brightlight.setting.callshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.view.FullScreenVideoView;

import java.util.List;

import net.calteno.TorchPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The call-show overlay, from the phone-state broadcast to hang-up. */
@RunWith(RobolectricTestRunner.class)
public class CallShowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's contacts: one contact, with a photo, whose number is 5550100. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Looks only at the URI path. The photo path for contact 7 gets one row holding a short
         * byte array in column data15. Any phone-filter path that begins with 5550100 gets contact
         * 7, named Ada Lovelace. Every other path returns null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPath().equals("/contacts/7/photo")) {
                MatrixCursor photo = new MatrixCursor(new String[]{"data15"});
                photo.addRow(new Object[]{new byte[]{(byte) 0x89, 'P', 'N', 'G'}});
                return photo;
            }
            // startsWith rather than equals, so the lookup still matches when more path segments
            // follow the number.
            if (!uri.getPath().startsWith("/data/phones/filter/5550100")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "display_name"});
            cursor.addRow(new Object[]{7L, "Ada Lovelace"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registers the fake under the com.android.contacts authority, so resolver queries made by
        // the code under test reach the query method above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With ledshine_open true, a ringing call starts the service; the last test turns it off
        // to check the opposite. Position 4 is the effect whose video the first test expects to be
        // call_effector8.
        TorchPreferences.putBoolean(app, "ledshine_open", true);
        TorchPreferences.putInt(app, "ledshine_position", 4);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Marks the system-alert-window app op as allowed for this uid and package, so overlay
        // permission reads as granted when the service adds its window.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Sets the shadow call state before delivering the intent, so the receiver sees that state
     * whether it reads the TelephonyManager or the intent. onReceive is called directly, so it
     * runs at once, with no broadcast dispatch. The intent carries only the incoming number.
     */
    private Intent phoneState(int state) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "5550100");
        new CallShowReceiver().onReceive(app, intent);
        return intent;
    }

    /**
     * Views that the shadow window manager currently holds: those added through addView and not
     * yet removed.
     */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Checks that the receiver asked for CallShowService, then builds the service from that same
     * intent so that its extras reach onStartCommand. The call is startCommand with flags 0 and
     * start id 1.
     */
    private ServiceController<CallShowService> ring() {
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallShowService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(CallShowService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void ringingShowsTheCallerAndHangUpEndsIt() {
        // A second start while the overlay shows replaces it.
        CallShowService service = ring().startCommand(0, 2).get();
        // Exactly one view after two starts, so the second start did not stack another window on
        // top of the first.
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals("5550100", ((TextView) overlay.findViewById(R.id.led_shine_number_txt)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) overlay.findViewById(R.id.led_shine_name_txt)).getText().toString());
        // The photo bytes from the fake provider must end up as a bitmap on the caller's image.
        assertTrue(((ImageView) overlay.findViewById(R.id.led_shine_head_img)).getDrawable() instanceof BitmapDrawable);
        FullScreenVideoView video = overlay.findViewById(R.id.video_view);
        // The URI ends in the raw resource id of call_effector8, the video for the stored position
        // 4.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.call_effector8));

        // The hang-up button removes the overlay window and makes the service call stopSelf.
        overlay.findViewById(R.id.phone_hang_up).performClick();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void swipingTheArrowUpRemovesTheOverlay() {
        CallShowService service = ring().get();
        View arrow = overlays().get(0).findViewById(R.id.phone_call_up_img);
        long now = SystemClock.uptimeMillis();
        // DOWN at y=100 and UP at y=50 at the same x, with no MOVE between them: a 50-pixel upward
        // swipe on the arrow.
        arrow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 50, 0));
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void idleOrOffHookStopsTheServiceAndNothingStartsWhenOff() {
        // Idle and off-hook each record a stop request for CallShowService; each
        // getNextStoppedService call uses up one recorded stop.
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(CallShowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(CallShowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        TorchPreferences.putBoolean(app, "ledshine_open", false);
        // With the feature off, ringing must start nothing, so the next started service is null.
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
