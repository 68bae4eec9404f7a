/*
 * Lets the user choose one of four wallpapers by tapping a thumbnail. onCreate reads the stored
 * "wallpaper_state" (default 1) to mark the current choice, onClick keeps a new choice in memory
 * and moves the check icon, and onPause writes that choice to the package-named SharedPreferences.
 * When started with the "lockscreen" extra, the activity closes itself when the screen turns off,
 * and leaving by back opens LockScreenActivity with a fade before finishing. onActivityResult
 * chains a picked image into a crop request (request code 0, then 1) and then decodes the cropped
 * result.
 */
package com.elvenex.brightlight.setting.lock;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elvenex.BrightLight.R;
import com.zhy.changeskin.base.BaseSkinActivity;

import java.io.File;
import java.io.InputStream;

import net.calteno.PageTracker;

public class WallpaperSelectActivity extends BaseSkinActivity implements
		View.OnClickListener {

	ImageView wallpaperView1;
	ImageView wallpaperView2;
	ImageView wallpaperView3;
	ImageView wallpaperView4;

	ImageView iconView1;
	ImageView iconView2;
	ImageView iconView3;
	ImageView iconView4;

	/**
	 * Thumbnail number 1 to 4 chosen during this visit; -1 means nothing was tapped, so onPause
	 * leaves the stored preferences as they were.
	 */
	private int selectedWallpaper = -1;
	private SharedPreferences preferences;
	/**
	 * Read from the "lockscreen" extra in onCreate; the screen-off receiver, its registration and
	 * finishWithLockScreen all branch on it, so it must be set before registerScreenOffReceiver
	 * runs.
	 */
	private boolean lockScreenMode;

	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent screenIntent) {
			// The receiver is registered only in lock screen mode, so this check is a second
			// guard; a screen-off broadcast then finishes the activity.
			if (!lockScreenMode) {
				return;
			}
			String action = screenIntent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				WallpaperSelectActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On Lollipop and later the content is laid out under a transparent status bar; on KitKat
		// only the translucent status flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		setContentView(R.layout.activity_wallpaper_select);

		wallpaperView1 = findViewById(R.id.iv_wallpaper1);
		wallpaperView2 = findViewById(R.id.iv_wallpaper2);
		wallpaperView3 = findViewById(R.id.iv_wallpaper3);
		wallpaperView4 = findViewById(R.id.iv_wallpaper4);

		iconView1 = findViewById(R.id.iv_wallicon1);
		iconView2 = findViewById(R.id.iv_wallicon2);
		iconView3 = findViewById(R.id.iv_wallicon3);
		iconView4 = findViewById(R.id.iv_wallicon4);

		preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		wallpaperView1.setOnClickListener(this);
		wallpaperView2.setOnClickListener(this);
		wallpaperView3.setOnClickListener(this);
		wallpaperView4.setOnClickListener(this);

		findViewById(R.id.iv_back).setOnClickListener(this);

		// A missing key defaults to 1, which marks the first thumbnail; a stored 0 skips
		// updateIconState and leaves every icon as inflated.
		int wallpaperState = preferences.getInt("wallpaper_state", 1);

		if (wallpaperState != 0) {
			updateIconState(wallpaperState);
		}

		// Must be assigned before registerScreenOffReceiver, which returns early while this is
		// false.
		lockScreenMode = getIntent().getBooleanExtra("lockscreen", false);
		registerScreenOffReceiver();
	}

	private void registerScreenOffReceiver() {
		if (!lockScreenMode) {
			return;
		}
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.onPageStart(this, "WallpaperSelectActivity");
	}

	/**
	 * Shows only the check icon whose number equals wallpaperState and hides the other three, so a
	 * value outside 1 to 4 hides all four.
	 */
	private void updateIconState(int wallpaperState) {
		iconView1.setVisibility(wallpaperState == 1 ? View.VISIBLE
				: View.INVISIBLE);
		iconView2.setVisibility(wallpaperState == 2 ? View.VISIBLE
				: View.INVISIBLE);
		iconView3.setVisibility(wallpaperState == 3 ? View.VISIBLE
				: View.INVISIBLE);
		iconView4.setVisibility(wallpaperState == 4 ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Thumbnail taps change only memory and the icons; nothing is saved until onPause.
		if (v == wallpaperView1) {
			selectedWallpaper = 1;
			updateIconState(selectedWallpaper);
		} else if (v == wallpaperView2) {
			selectedWallpaper = 2;
			updateIconState(selectedWallpaper);
		} else if (v == wallpaperView3) {
			selectedWallpaper = 3;
			updateIconState(selectedWallpaper);
		} else if (v == wallpaperView4) {
			selectedWallpaper = 4;
			updateIconState(selectedWallpaper);
		} else if (v.getId() == R.id.iv_back) {
			finishWithLockScreen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPageEnd(this, "WallpaperSelectActivity");

		// Each choice is stored under two keys: "wallpaper" gets the zero-based index and
		// "wallpaper_state" the one-based thumbnail number. For example, tapping the third
		// thumbnail stores 2 and 3. Each key is written through its own editor and apply call.
		if (selectedWallpaper != -1) {
			switch (selectedWallpaper) {
			case 1:
				preferences.edit().putInt("wallpaper", 0).apply();
				preferences.edit().putInt("wallpaper_state", 1).apply();
				break;
			case 2:
				preferences.edit().putInt("wallpaper", 1).apply();
				preferences.edit().putInt("wallpaper_state", 2).apply();
				break;
			case 3:
				preferences.edit().putInt("wallpaper", 2).apply();
				preferences.edit().putInt("wallpaper_state", 3).apply();
				break;
			case 4:
				preferences.edit().putInt("wallpaper", 3).apply();
				preferences.edit().putInt("wallpaper_state", 4).apply();
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		try {
			// Wrapped in try because the receiver is registered only in lock screen mode, and
			// unregistering a receiver that was never registered throws.
			unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("requestCode = " + requestCode);
		// Request 0 brings back a picked image and starts the crop, and request 1 is the crop's
		// answer; only the presence of data is checked, not resultCode.
		switch (requestCode) {
		case 0:
			if (data != null) {
				cropWallpaper(data.getData());
			}

			break;
		case 1:
			if (data != null) {
				setWallpaperFromIntent(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a square 1:1 crop scaled to 200 by 200 pixels and written to a PNG
	 * named by the current time instead of returned in the intent. The answer comes back as
	 * request code 1.
	 */
	public void cropWallpaper(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		String localPath = "/wallpaper/" + System.currentTimeMillis() + ".png";

		intent.putExtra("output", Uri.fromFile(new File(localPath)));
		startActivityForResult(intent, 1);
	}

	private void setWallpaperFromIntent(Intent data) {
		if ((data == null) || (data.getData() == null)) {
			return;
		}
		// try-with-resources closes the stream even if decoding fails; any exception is only
		// printed.
		try (InputStream in = getContentResolver().openInputStream(data.getData())) {
			BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onBackPressed() {
		finishWithLockScreen();
	}

	/**
	 * Both the back key and the back button come here. In lock screen mode, LockScreenActivity is
	 * started with the fade animations before this activity finishes; otherwise it just finishes.
	 */
	private void finishWithLockScreen() {
		if (lockScreenMode) {
			ActivityOptions options = ActivityOptions.makeCustomAnimation(
					this, R.anim.window_fade_in,
					R.anim.window_fade_out);
			final Intent returnIntent = new Intent(this, LockScreenActivity.class);
			startActivity(returnIntent, options.toBundle());
		}
		finish();
	}

}
