/*
 * Shows a full-screen caller overlay for an incoming number, above other windows and the lock
 * screen. Each start reads the number from the intent and drops any overlay already shown. It then
 * inflates a fresh layout with the number and the contact's name and photo, plays the saved effect
 * clip muted, adds the layout to the window manager and starts a bouncing arrow. The overlay is
 * removed and the service stops when the user swipes the arrow up, taps it or taps hang-up (which
 * also ends the call). The same happens when the service is destroyed, which the receiver triggers
 * on idle or off-hook.
 */
package com.elvenex.brightlight.setting.callshow;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.view.FullScreenVideoView;
import com.elvenex.brightlight.view.RoundedImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.calteno.TelephonyBinder;
import com.quaviro.internal.widget.ButtonBarLayout;
import net.calteno.TorchLog;
import net.calteno.TorchPreferences;

public class CallShowService extends Service
{
	/**
	 * The number from the latest start intent. It is shown on the overlay and used for both
	 * contact lookups.
	 */
	private String             phoneNumber;
	private LinearLayout       floatLayout;
	private WindowManager      windowManager;
	private TelephonyManager   telephonyManager;

	private FullScreenVideoView videoView;
	private ImageView slideUpImage;
	private ObjectAnimator slideAnimator;

	/**
	 * Y of the last ACTION_DOWN on the arrow, compared with the ACTION_UP Y to tell a swipe from a
	 * tap.
	 */
	private float              touchDownY;
	/**
	 * Indexed by the saved "ledshine_position". The order matches videoResIds in
	 * InCallShowActivity, so the clip previewed there is the one played here.
	 */
	private List<Integer>      effectResIds = new ArrayList<>(Arrays.asList(R.raw.call_effector1, R.raw.call_effector3,
	                                                                        R.raw.call_effector5, R.raw.call_effector7,
	                                                                        R.raw.call_effector8));

	@Override
	public void onCreate()
	{
		super.onCreate();
		TorchLog.e("onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		TorchLog.e("onStartCommand");
		// With no intent there is no number to show, so the service stops.
		if (intent != null)
		{
			phoneNumber = intent.getStringExtra("incoming_number");
			TorchLog.e("onStartCommand: mPhoneNumBerStr=" + phoneNumber);
			if (phoneNumber == null)
			{
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			// A start while an overlay shows replaces it. inflateFloatView must run next: it creates
			// floatLayout and slideUpImage, which the next three calls all use.
			removeFloatView();
			inflateFloatView();

			playEffectVideo();
			addFloatView();

			startSlideAnimation();
		}
		else
		{
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void addFloatView()
	{
		// The window fills the screen, shows over the lock screen and does not take focus, so key
		// input stays with the window below while touches on the overlay's own views still work.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// Kept in a field because removeFloatView has to remove the view through the same manager.
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		params.type = LayoutParams.TYPE_SYSTEM_ERROR;
		params.format = PixelFormat.RGBA_8888;
		params.flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_FULLSCREEN
				| LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| LayoutParams.FLAG_NOT_FOCUSABLE;

		params.gravity = Gravity.CENTER | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;

		if (windowManager != null)
		{
			windowManager.addView(floatLayout, params);
		}
		// Unspecified specs let the layout measure its natural size; the window itself is sized by
		// MATCH_PARENT above.
		floatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
		      .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	@SuppressLint("InflateParams")
	private void inflateFloatView()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Inflated without a parent because the window manager becomes its parent in addFloatView.
		floatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout_callerid, null);
		TextView phoneNumberView = floatLayout.findViewById(R.id.led_shine_number_txt);
		phoneNumberView.setText(phoneNumber);
		TextView contactNameView = floatLayout.findViewById(R.id.led_shine_name_txt);

		// Null when the contacts permission is missing or no contact matches, which leaves the
		// name text empty.
		String contactName = queryContactName(phoneNumber);
		contactNameView.setText(contactName);
		RoundedImageView avatarImage = floatLayout.findViewById(R.id.led_shine_head_img);
		Bitmap avatarBitmap = queryContactPhoto(phoneNumber);
		// Without a contact photo, the default head drawable is set as the background instead.
		if (avatarBitmap == null)
		{
			avatarImage.setBackgroundResource(R.drawable.head);
		}
		else
		{
			avatarImage.setImageBitmap(avatarBitmap);
		}
		slideUpImage = floatLayout.findViewById(R.id.phone_call_up_img);
		// The touch listener handles the swipe and returns false, so a tap still reaches the click
		// listener below, which ends the overlay as a swipe does.
		slideUpImage.setOnTouchListener(slideTouchListener);

		slideUpImage.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				TorchLog.e("mCall onClick");
				removeFloatView();
				stopSelf();
			}
		});
		ImageView hangUpImage = floatLayout.findViewById(R.id.phone_hang_up);
		hangUpImage.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// If anything in this sequence throws, the catch still removes the overlay and
				// stops the service.
				try
				{
					endCall();
					removeFloatView();
					stopSelf();
				}
				catch (Exception e)
				{
					removeFloatView();
					stopSelf();
					Log.e("CallShowService", "[Broadcast]Exception=" + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Rejects the incoming call through the phone service binder.
	 */

	public void endCall()
	{
		try
		{
			// The "phone" binder is fetched from the hidden ServiceManager by reflection, and
			// endCall is called on it through the TelephonyBinder stub. Any failure is printed and
			// swallowed, so the caller sees no error.
			TelephonyBinder.Stub.asInterface((IBinder) Class.forName("android.os.ServiceManager")
					.getMethod("getService", String.class).invoke(null, "phone")).endCall();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		TorchLog.e("onDestroy");
		// Also covers stops sent by the receiver, so the window does not stay attached after the
		// service ends.
		removeFloatView();
		super.onDestroy();
	}

	private void removeFloatView()
	{
		// floatLayout doubles as the "overlay shown" flag. It is nulled right after removal, so a
		// second call, such as a click followed by onDestroy, does nothing.
		if (floatLayout != null)
		{
			windowManager.removeView(floatLayout);
			floatLayout = null;
			// Stops the endless arrow animation begun in startSlideAnimation.
			slideAnimator.cancel();
			if (videoView != null)
			{
				// suspend frees the video's player; the field is nulled so the next start finds it
				// through the new layout.
				videoView.suspend();
				videoView = null;
			}
		}
	}

	private void playEffectVideo()
	{
		videoView = floatLayout.findViewById(R.id.video_view);
		// Written by the activity's gallery, with 0 as the default. The index is used as is, so it
		// must lie within effectResIds.
		int position = TorchPreferences.getInt(this, "ledshine_position", 0);
		String address = "android.resource://" + getPackageName() + "/" + effectResIds.get(position);

		videoView.setVideoURI(Uri.parse(address));
		videoView.requestFocus();
		videoView.setOnPreparedListener(new OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mediaPlayer)
			{
				// Volume 0 on both channels makes the effect clip silent.
				mediaPlayer.setVolume(0f, 0f);
			}
		});
		videoView.setOnCompletionListener(new OnCompletionListener()
		{
			@Override public void onCompletion(MediaPlayer mp)
			{
				// The first completion restarts the clip and turns looping on, so from then on it
				// repeats without further callbacks.
				mp.start();
				mp.setLooping(true);
			}
		});
		videoView.start();
	}

	View.OnTouchListener slideTouchListener = new View.OnTouchListener()
	{

		@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					touchDownY = event.getY();
					break;
				case MotionEvent.ACTION_UP:

					// Negative when the finger moved up. For example, down at 200 px and up at 150
					// px gives -50, which is below -20 and dismisses the overlay.
					float moveY = event.getY() - touchDownY;
					if (moveY < -20)
					{// moved up
						removeFloatView();
						stopSelf();
					}
					else
					{
						// Shorter or downward moves count as a tap.
						v.performClick();
						TorchLog.e("performClick");
					}
					break;
				default:
					break;
			}
			// Returning false leaves the event to the view's own handling as well.
			return false;
		}
	};


	private void startSlideAnimation()
	{
		// The arrow rises 100 dp from its rest offset and returns within 500 ms. This repeats
		// until removeFloatView cancels it.
		float value = ButtonBarLayout.dpToPx(this, 100);
		// The current offset is the rest position the animation starts from and returns to.
		float bottomTranslationY = slideUpImage.getTranslationY();
		ObjectAnimator animation = ObjectAnimator.ofFloat(slideUpImage, "translationY",
		                                                   bottomTranslationY,
		                                                   -value, bottomTranslationY);
		animation.setDuration(500);
		animation.setRepeatCount(ValueAnimator.INFINITE);
		animation.start();
		slideAnimator = animation;

	}


	private Bitmap queryContactPhoto(String incoming)
	{
		Bitmap photo = null;
		// Outside a binder call, Binder reports this app's own pid and uid, so this checks the
		// app's own permission.
		if (checkPermission(Manifest.permission.READ_CONTACTS,
		                    Binder.getCallingPid(), Binder.getCallingUid()) != PackageManager.PERMISSION_GRANTED)
		{
			TorchLog.e("getPhotoByNum ====no CONTACTS permission");
			return null;
		}
		else
		{
			// The phones filter URI returns data rows whose number matches the incoming one; only
			// the first row is used.
			Uri uri = Uri.parse("content://com.android.contacts/"
					+ "data/phones/filter/" + incoming);
			Cursor cursor = getContentResolver().query(uri, null, null, null,
			                                           null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();

				// contact_id leads from the phone row to its contact, whose photo stream is then
				// opened.
				long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
				Uri contactUri = ContentUris.withAppendedId(
						Contacts.CONTENT_URI,
						contactId);
				try (InputStream photoStream = Contacts.openContactPhotoInputStream(
						getContentResolver(), contactUri))
				{
					// A contact without a photo gives a null stream, and decoding a null stream
					// gives null, which falls back to the default head.
					photo = BitmapFactory.decodeStream(photoStream);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				cursor.close();
			}
			else
			{
				if (null != cursor)
				{
					cursor.close();
				}
			}

			return photo;
		}
	}

	private String queryContactName(String incoming)
	{
		String contactName = null;

		// Without the permission the name stays null.
		if (checkPermission(Manifest.permission.READ_CONTACTS,
		                    Binder.getCallingPid(), Binder.getCallingUid()) != PackageManager.PERMISSION_GRANTED)
		{
			TorchLog.e("getNameByNum ====no CONTACTS permission");
		}
		else
		{
			Uri uri = Uri.parse("content://com.android.contacts/"
					+ "data/phones/filter/" + incoming);
			Cursor cursor = getContentResolver().query(uri, null, null, null,
			                                           null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				// display_name of the first matching row; any other rows are ignored.
				contactName = cursor
						.getString(cursor.getColumnIndex("display_name"));
				cursor.close();
			}
			else
			{
				if (null != cursor)
				{
					cursor.close();
				}
			}
		}

		return contactName;
	}
}
