/*
 * Settings screen for the caller overlay. It shows a horizontal gallery of five effects with a
 * looping, muted preview, an on/off switch and a bouncing arrow. Picking an item saves its index
 * under "ledshine_position" and plays its clip, and the switch writes "ledshine_open", which
 * CallShowReceiver reads. Turning the switch on first asks for call, phone-state and contacts
 * permissions, then for overlay permission. If the overlay grant needs the system screen,
 * requestingOverlays marks it, and onRestart enables the switch when the user returns with it
 * granted. When the switch starts off, an intent extra decides between asking at once and offering
 * a dialog.
 */
package com.elvenex.brightlight.setting.callshow;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;
import com.elvenex.brightlight.view.FullScreenVideoView;
import com.elvenex.brightlight.view.MyHorizontalScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.AlertDialog;
import net.calteno.PermissionRequester;
import net.calteno.OverlayPermission;
import net.calteno.ValueConsumer;
import net.calteno.GalleryAdapter;
import com.quaviro.internal.widget.ButtonBarLayout;
import net.calteno.TorchLog;
import net.calteno.PageTracker;
import net.calteno.TorchPreferences;
import net.calteno.SkinStyles;
import net.calteno.ToastHelper;

public class InCallShowActivity extends BaseCompatActivity implements View.OnClickListener {

    /**
     * Labels for the gallery, filled by loadLedNames in the same order as the image and video
     * lists.
     */
    private List<String> ledNames;
    private ImageView openSwitch;
    private GalleryAdapter gallery;
    /**
     * Index of the highlighted gallery item, kept in step with the saved preference.
     */
    private int selectedPosition;
    private PermissionRequester permissionRequester;
    private ImageView backButton;
    private ImageView callUpImage;
    private MyHorizontalScrollView scrollView;
    /**
     * Mirrors "ledshine_open" and decides whether a tap on the switch turns it off or starts the
     * permission flow.
     */
    private boolean ledOpen;
    private FullScreenVideoView videoView;
    private AlertDialog turnOnDialog;
    /**
     * Set when the overlay-permission screen is opened, so onRestart knows to recheck on return.
     */
    private boolean requestingOverlays;
    private ToastHelper noticeHelper;
    private ObjectAnimator slideAnimator;

    /**
     * [image,videoUrl]
     */

    private List<Integer> imageResIds;
    /**
     * Entry i is the preview clip for imageResIds entry i and ledNames entry i.
     */
    private List<Integer> videoResIds;

    {
        // The instance initializer runs before onCreate, so these lists exist when setupLedList
        // reads them.
        ledNames = new ArrayList<>();
        ledOpen = false;
        requestingOverlays = false;

        imageResIds = new ArrayList<Integer>(Arrays.asList(
                R.drawable.ledimg1, R.drawable.ledimg3,
                R.drawable.ledimg5, R.drawable.ledimg7,
                R.drawable.ledimg8));
        videoResIds = new ArrayList<Integer>(Arrays.asList(
                R.raw.call_effector1, R.raw.call_effector3,
                R.raw.call_effector5, R.raw.call_effector7,
                R.raw.call_effector8));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initViews looks up the views.
        setContentView(R.layout.horizontal_scroll_activity);

        permissionRequester = new PermissionRequester(this);
        // initViews must run first, because setupLedList, startSlideAnimation and the permission
        // callbacks use the views and the toast helper it creates.
        initViews();
        setupLedList();

        startSlideAnimation();

        // The switch starts from the saved flag, which defaults to off.
        ledOpen = TorchPreferences.getBoolean(this, "ledshine_open", false);

        if (ledOpen) {
            openSwitch.setBackgroundResource(SkinStyles.getSwitchIcon());
        }  else  {
            openSwitch.setBackgroundResource(R.drawable.switch_icon_off);
            // The extra defaults to false, so opening the screen without it takes the dialog path.
            boolean fromHomePageClick =  getIntent().getBooleanExtra("call_show_from_home", false);
            // 只有从首页过来的话，才直接申请权限
            if (fromHomePageClick) {
                // If the result is true, the overlay check chooses between sending the user to the
                // system overlay screen and enabling at once.
                permissionRequester.request(
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS)
                        .subscribe(new ValueConsumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) {
                                if (granted) {
                                    //判断是否允许绘制屏幕外的内容
                                    if (!OverlayPermission.canDrawOverlays(InCallShowActivity.this)) {

                                        requestingOverlays = true;
                                        TorchLog.e("click switch can not Draw Overlays");
                                        noticeHelper.show(R.string.led_turn_on_notice);
                                        OverlayPermission.request(InCallShowActivity.this);
                                    } else {
                                        TorchLog.e("click switch can Draw Overlays");
                                        enableLed();
                                    }
                                }
                            }
                        });
            }else {
                // Posting defers the dialog until the decor view's message queue runs, after
                // onCreate has returned.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        showTurnOnDialog();
                    }
                });
            }
        }
    }

    /**
     * Nothing happens while a dialog from an earlier call is still visible, so repeated calls do
     * not stack dialogs.
     */
    private void showTurnOnDialog() {


        //noinspection StatementWithEmptyBody
        if (turnOnDialog != null && turnOnDialog.isShowing()) {
            // Do nothing
        } else {
            View contentView = LayoutInflater.from(this).inflate(R.layout.setting_turn_led_dialog, null);
            View turnView = contentView.findViewById(R.id.turnOn);
            turnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, then the same permission and overlay steps
                    // run as for the switch.
                    turnOnDialog.dismiss();

                    permissionRequester.request(
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CONTACTS)
                            .subscribe(new ValueConsumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {
                                    if (granted) {
                                        //判断是否允许绘制屏幕外的内容
                                        if (!OverlayPermission.canDrawOverlays(InCallShowActivity.this)) {

                                            requestingOverlays = true;
                                            TorchLog.e("click switch can not Draw Overlays");
                                            noticeHelper.show(R.string.led_turn_on_notice);
                                            OverlayPermission.request(InCallShowActivity.this);
                                        } else {
                                            TorchLog.e("click switch can Draw Overlays");
                                            enableLed();
                                        }
                                    }
                                }
                            });
                }
            });

            // show() builds and displays the dialog; the window settings below apply to the dialog
            // already shown.
            turnOnDialog = new AlertDialog.Builder(this)
                    .setView(contentView)
                    .show();

            if (turnOnDialog.getWindow() != null) {
                turnOnDialog.getWindow().setBackgroundDrawableResource(R.drawable.bingo_dialog_background_material_fill);
                // Fixed 280 dp width, with the height wrapping the content.
                turnOnDialog.getWindow().setLayout(ButtonBarLayout.dpToPx(this, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageTracker.onPageStart(this, "InCallShowActivity");

        // Resumes the preview paused in onPause.
        videoView.start();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TorchLog.e("onRestart isRequestOverlays=" + requestingOverlays);
        // The flag is cleared before the recheck, so a later restart does not enable again. If the
        // user came back without granting, the switch stays off.
        if (requestingOverlays) {
            requestingOverlays = false;
            TorchLog.e("permission=" + OverlayPermission.canDrawOverlays(this));
            if (OverlayPermission.canDrawOverlays(this)) {
                enableLed();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            // Only logs the overlay state; it changes nothing.
            TorchLog.e("permission=" + OverlayPermission.canDrawOverlays(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPageEnd(this, "InCallShowActivity");
        if (videoView != null) {
            // A video that cannot pause or is not playing is left alone.
            if (videoView.canPause() && videoView.isPlaying()) {
                videoView.pause();
            }
        }

        TorchLog.e("onPause");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the turn-on dialog; only a second back leaves the screen.
        if (turnOnDialog != null && turnOnDialog.isShowing()) {
            turnOnDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        noticeHelper = new ToastHelper(this);

        videoView = findViewById(R.id.id_content);
        scrollView = findViewById(R.id.id_horizontalScrollView);

        callUpImage = findViewById(R.id.phone_call_up);
        backButton = findViewById(R.id.led_shine_iv_back);
        backButton.setOnClickListener(this);

        openSwitch = findViewById(R.id.led_shine_open_switch);
        openSwitch.setOnClickListener(this);
    }

    private void setupLedList() {
        selectedPosition = TorchPreferences.getInt(this, "ledshine_position", 0);
        TorchLog.e("mLedPos  :" + selectedPosition);

        loadLedNames();

        gallery = new GalleryAdapter(this, imageResIds, ledNames);
        gallery.setSelectedPosition(selectedPosition);

        scrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // The order matters here. The adapter must hold the new position before the old
                // cell is rebound below, and selectedPosition must still hold the old index at
                // that moment.
                gallery.setSelectedPosition(position);
                // Rebinding the earlier pick through the adapter takes its highlight away.
                ViewGroup row = (ViewGroup) view.getParent();
                // Rebinds the existing child at the old index, which relies on the row's children
                // lining up with adapter positions.
                gallery.getView(selectedPosition, row.getChildAt(selectedPosition), row);
                selectedPosition = position;
                TorchLog.e("position  :" + position);
                // The tapped cell is highlighted directly, not through the adapter.
                view.setBackgroundResource(R.drawable.led_shine_click_bg);

                // Saved at once, so the next incoming call shows this effect.
                TorchPreferences.putInt(InCallShowActivity.this, "ledshine_position", position);
                playVideo(position);
            }
        });

        scrollView.setAdapter(gallery);
        // Starts the preview for the saved pick when the screen opens.
        playVideo(selectedPosition);
    }

    private void playVideo(int position) {
        // Positions past the five clips fall back to the first; for example, a saved 7 plays clip
        // 0.
        if (position >= 5) {
            position = 0;
        }
        String address = "android.resource://" + this.getPackageName() + "/" + videoResIds.get(position);
        TorchLog.e(" address  :" + address);

        try {

            // Any exception from setVideoURI is printed and the method carries on.
            videoView.setVideoURI(Uri.parse(address));
        } catch (Exception e) {
            e.printStackTrace();
        }

        videoView.requestFocus();
        videoView.start();

        // Once prepared, the preview is muted and set to loop, so it repeats silently; the
        // completion listener only logs.
        videoView.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                // close Music by VideoView
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer.setLooping(true);
            }
        });
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                TorchLog.e("   release");
            }
        });

    }

    /**
     * The same endless 100 dp, 500 ms bounce as the overlay's arrow, from the arrow's current
     * offset up and back.
     */
    private void startSlideAnimation() {
        float value = ButtonBarLayout.dpToPx(this, 100);
        float bottomTranslationY = callUpImage.getTranslationY();
        ObjectAnimator animation = ObjectAnimator.ofFloat(callUpImage, "translationY",
                bottomTranslationY,
                -value, bottomTranslationY);
        animation.setDuration(500);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.start();
        // Repeats until onDestroy cancels it.
        slideAnimator = animation;

    }

    /**
     * The order must match imageResIds and videoResIds, since all three lists are read with the
     * same position.
     */
    private void loadLedNames() {

        ledNames.add(getString(R.string.incall_led_name_1));
        ledNames.add(getString(R.string.incall_led_name_3));
        ledNames.add(getString(R.string.incall_led_name_5));
        ledNames.add(getString(R.string.incall_led_name_7));
        ledNames.add(getString(R.string.incall_led_name_8));

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == openSwitch.getId()) {
            // Turning off needs no permission; the receiver sees the change on the next ringing
            // broadcast.
            if (ledOpen) {
                ledOpen = false;
                TorchPreferences.putBoolean(InCallShowActivity.this, "ledshine_open", false);
                openSwitch.setBackgroundResource(R.drawable.switch_icon_off);
            } else {

                // Same permission and overlay flow as the dialog's turn-on button.
                permissionRequester.request(
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS)
                        .subscribe(new ValueConsumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) {
                                if (granted) {
                                    //判断是否允许绘制屏幕外的内容
                                    if (!OverlayPermission.canDrawOverlays(InCallShowActivity.this)) {

                                        requestingOverlays = true;
                                        TorchLog.e("click switch can not Draw Overlays");
                                        noticeHelper.show(R.string.led_turn_on_notice);
                                        OverlayPermission.request(InCallShowActivity.this);
                                    } else {
                                        TorchLog.e("click switch can Draw Overlays");
                                        enableLed();
                                    }
                                }
                            }
                        });

            }

        }
    }

    /**
     * Sets both the field and the saved flag, so the receiver starts showing the overlay from the
     * next ringing call.
     */
    private void enableLed() {
        ledOpen = true;
        TorchPreferences.putBoolean(this, "ledshine_open", true);
        openSwitch.setBackgroundResource(SkinStyles.getSwitchIcon());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Requests for the audio service go to the application context instead of the activity's;
        // every other service is looked up as usual.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TorchLog.e("onDestroy");

        if (turnOnDialog != null && turnOnDialog.isShowing()) {
            turnOnDialog.dismiss();
        }
        // Stops the endless arrow animation started in onCreate.
        slideAnimator.cancel();
        if (videoView != null) {
            // Frees the player and drops the listeners, so the view keeps no callbacks into this
            // activity.
            videoView.suspend();
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView = null;
        }
    }

}
