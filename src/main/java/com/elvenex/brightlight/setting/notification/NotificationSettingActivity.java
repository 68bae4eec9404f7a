/*
 * Settings screen for notification flashing, with a switch stored as "NOTIFICATION_FLASH" and a
 * checklist of installed non-system apps whose notifications should flash. onCreate loads the
 * saved package list into the static enabledPackages and builds the app list on an I/O thread,
 * then sets the adapter and click listeners on the main thread. Checkbox changes edit
 * enabledPackages directly, and NotificationMonitorService reads that list while the screen is
 * open; onDestroy saves it and clears it. Turning the switch on needs notification listener
 * access; when access is missing, the system listener settings screen is opened with request code
 * 0.
 */
package com.elvenex.brightlight.setting.notification;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvenex.BrightLight.R;
import com.elvenex.brightlight.BaseCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.app.AlertDialog;
import net.calteno.AppItem;
import com.quaviro.internal.widget.ButtonBarLayout;
import net.calteno.MainSchedulers;
import net.calteno.PackageListPrefs;
import net.calteno.PageTracker;
import net.calteno.TorchPreferences;
import net.calteno.ValueConsumer;
import net.calteno.Stream;
import net.calteno.TaskSubscriber;
import net.calteno.SkinStyles;
import net.calteno.TorchLog;
import net.calteno.WorkSchedulers;

public class NotificationSettingActivity extends BaseCompatActivity implements
		View.OnClickListener {
	ImageView backButton;
	ImageView switchView;
	private AlertDialog permissionDialog;
	private TextView titleView;
	private boolean notificationEnabled;

	/**
	 * Shared with NotificationMonitorService. It is null whenever this screen is not holding the
	 * list, which makes the service read the saved copy instead.
	 */
	public static ArrayList<String> enabledPackages;
	/**
	 * Adapter rows: null entries are section headers and AppItem rows lie between them; filled by
	 * onCreate's background task.
	 */
	List<AppItem> displayList;
	List<AppItem> otherApps;
	List<AppItem> hotApps;
	List<String> hotPackageNames;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_access_setting);
		final ListView appInfoListView = findViewById(R.id.lv_appinfo);
		titleView= findViewById(R.id.tv_title);
		backButton = findViewById(R.id.iv_back);
		switchView = findViewById(R.id.iv_notification_remind_switch);

		notificationEnabled = TorchPreferences.getBoolean(this, "NOTIFICATION_FLASH", false);

		// When the switch is off and listener access is missing, the permission dialog is posted
		// to the decor view, so it is shown from the message queue after onCreate returns.
		if (notificationEnabled) {
			switchView.setImageResource(SkinStyles.getSwitchIcon());
		} else {
			switchView.setImageResource(R.drawable.switch_icon_off);
			if (!isNotificationListenerEnabled()) {
				getWindow().getDecorView().post(new Runnable() {
					@Override
					public void run() {
						showPermissionDialog();
					}
				});
			}
		}

		// load installed apps in the background, then fill the list on the main thread
		Stream.create(new Stream.Source<NotificationSettingActivity>() {
			@Override
			public void call(TaskSubscriber<? super NotificationSettingActivity> emitter) {
				// Loaded here on the background thread, so the service switches to this in-memory
				// list from this point on.
				enabledPackages = PackageListPrefs.loadList(NotificationSettingActivity.this, "NOTIFCATION_APP_PACKAGENAMES");

				PackageManager pm = getPackageManager();
				List<PackageInfo> packages = getUserPackages(NotificationSettingActivity.this);
				hotApps=new ArrayList<AppItem>();
				otherApps=new ArrayList<AppItem>();
				displayList=new ArrayList<AppItem>();


				hotPackageNames=getHotAppPackages();

				for(int i=0; i<packages.size();i++)
				{
					PackageInfo packageInfo = packages.get(i);

					AppItem appItem=new AppItem();
					appItem.setIcon(pm.getApplicationIcon(packageInfo.applicationInfo));
					appItem.setLabel(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
					appItem.setPackageName(packageInfo.applicationInfo.packageName);

					// Packages in the fixed hot list go to the first section; all others go to the
					// second.
					if(hotPackageNames.contains(appItem.getPackageName()))
					{
						hotApps.add(appItem);
					}else
					{
						otherApps.add(appItem);
					}

				}
				// Raw Comparator; both sections are sorted by the first character of the label
				// only.
				Comparator comparator=new AppInfoComparator();
				Collections.sort(hotApps, comparator);
				Collections.sort(otherApps, comparator);

				// null entries mark the section headers
				if(hotApps.size()!=0)
				{
					// With hot apps the order is header, hot apps, header, other apps. For
					// example, 2 hot and 3 other apps give 7 rows with headers at positions 0 and
					// 3; 3 is the hotApps.size() + 1 index that getView tests. Without hot apps,
					// the only header is at position 0.
					displayList.add(0,null);
					displayList.addAll(hotApps);
					displayList.add(hotApps.size()+1, null);
					displayList.addAll(otherApps);

				}else
				{
					displayList.add(0,null);
					displayList.addAll(otherApps);
				}

				// Emits the activity itself so the main-thread consumer can use it as the click
				// listener; back and the switch get their listeners only after the list is built.
				emitter.emit(NotificationSettingActivity.this);
			}
		}).subscribeOn(WorkSchedulers.io())
				.observeOn(MainSchedulers.mainThread())
				.subscribe(new ValueConsumer<NotificationSettingActivity>() {
					@Override
					public void accept(NotificationSettingActivity activity) {
						appInfoListView.setAdapter(new AppListAdapter());

						backButton.setOnClickListener(activity);
						switchView.setOnClickListener(activity);
					}
				});
	}




	/**
	 * Disables and then re-enables the listener component with DONT_KILL_APP, which leaves the
	 * process running; failures are only logged.
	 */
	public static void resetNotificationService(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitorService.class),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitorService.class),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Log.e("BrightTorch", "toggle: " + e.getMessage());
		}
	}

	/**
	 * Keeps every installed package except this app whose FLAG_SYSTEM bit is clear.
	 */
	public List<PackageInfo> getUserPackages(Context context) {
		List<PackageInfo> packages = new ArrayList<PackageInfo>();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(0);
		for (PackageInfo v : list) {
			if(!v.packageName.equals(getPackageName())){
				if ((v.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					packages.add(v);
				}
			}
		}
		return packages;
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == switchView) {
			// Turning off needs no permission. Turning on stores true only if listener access is
			// already granted; otherwise it opens the system listener settings with request 0, and
			// onActivityResult finishes the change.
			if (notificationEnabled) {
				notificationEnabled = false;
				TorchPreferences.putBoolean(this, "NOTIFICATION_FLASH", false);
				switchView.setImageResource(R.drawable.switch_icon_off);
			} else {
				if (isNotificationListenerEnabled()) {
					notificationEnabled = true;
					TorchPreferences.putBoolean(this, "NOTIFICATION_FLASH", true);
					switchView.setImageResource(SkinStyles.getSwitchIcon());
				} else {
					ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.window_fade_in,
							R.anim.window_fade_out);
					startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0, options.toBundle());
				}
			}
		}
	}

	/**
	 * The secure setting holds colon-separated flattened component names. Any entry whose package
	 * equals this app counts, whatever its class; an empty or missing value returns false.
	 */
	private boolean isNotificationListenerEnabled() {
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (String name : names) {
				final ComponentName cn = ComponentName.unflattenFromString(name);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing before the activity goes away, so the activity
		// is not destroyed with its dialog window open.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}
		// Saves the checklist, then nulls the static field so the service goes back to reading the
		// saved list.
		PackageListPrefs.saveList(this, enabledPackages, "NOTIFCATION_APP_PACKAGENAMES");
		enabledPackages = null;
	}

	private void showPermissionDialog() {
		// Returns while a dialog is already showing, so repeated calls do not stack dialogs.
		if (permissionDialog != null && permissionDialog.isShowing()) {
			return;
		}

		final View view = LayoutInflater.from(this).inflate(R.layout.popwindow_notifi_permisson, null);
		permissionDialog = new AlertDialog.Builder(this).setView(view).show();
		if (permissionDialog.getWindow() != null) {
			permissionDialog.getWindow().setBackgroundDrawableResource(R.drawable.bingo_dialog_background_material_fill);
			// Width is fixed at 280 dp converted to pixels; height wraps the content.
			permissionDialog.getWindow().setLayout(ButtonBarLayout.dpToPx(this, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		view.findViewById(R.id.tv_popwindow_open_permission).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				// Access is checked again on tap because it may have been granted since the dialog
				// opened; if it is present, the switch turns on without leaving the screen.
				if (!isNotificationListenerEnabled()) {
					ActivityOptions options = ActivityOptions.makeCustomAnimation(NotificationSettingActivity.this,
							R.anim.window_fade_in, R.anim.window_fade_out);
					startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0, options.toBundle());
				} else {
					notificationEnabled = true;
					TorchPreferences.putBoolean(NotificationSettingActivity.this, "NOTIFICATION_FLASH", true);
					switchView.setImageResource(SkinStyles.getSwitchIcon());
				}
			}
		});

	}


	class AppListAdapter extends BaseAdapter
	{
		LayoutInflater inflater=LayoutInflater.from(NotificationSettingActivity.this);

		@Override
		public int getCount() {
			return displayList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			// Header positions follow the layout built in onCreate: 0 and hotApps.size() + 1 when
			// there are hot apps, only 0 when there are none.
			if(hotApps.size()!=0)
			{
				if(position==0)
				{
					view=inflater.inflate(R.layout.item_hot_app, null);
					return view;
				}else if(position==hotApps.size()+1)
				{
					view=inflater.inflate(R.layout.item_other_app, null);
					return view;
				}
			}else
			{
				if(position==0)
				{
					view=inflater.inflate(R.layout.item_other_app, null);
					return view;
				}
			}

			// Each call inflates a new row and ignores convertView, so every row gets its own
			// checkbox listener.
			view=inflater.inflate(R.layout.item_notifyaccess_setting_appinfo, null);
			AppViewHolder holder = new AppViewHolder();
			holder.iconView = view.findViewById(R.id.apps_image);
			holder.nameView = view.findViewById(R.id.apps_textview);
			holder.checkBox = view.findViewById(R.id.apps_checkbox);
			SkinStyles.applyCheckBoxStyle(NotificationSettingActivity.this, holder.checkBox);
			view.setTag(holder);
			holder.checkBox.setTag(displayList.get(position));
			holder.iconView.setImageDrawable(displayList.get(position).getIcon());
			holder.nameView.setText(displayList.get(position).getLabel());

			final String packageName=displayList.get(position).getPackageName();
			// setChecked runs before the listener is attached, so restoring the saved state does
			// not add or remove packages.
			holder.checkBox.setChecked(enabledPackages.contains(packageName));

			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					// Changes go straight into enabledPackages, so the service sees them before
					// onDestroy saves the list.
					if(isChecked)
					{
						enabledPackages.add(packageName);
					}else
					{
						enabledPackages.remove(packageName);
					}
				}
			});

			return view;
		}
	}

	class AppInfoComparator implements Comparator
	{
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareItems((AppItem)lhs, (AppItem)rhs);
		}

		public int compareItems(AppItem o1, AppItem o2)
		{
			// Compares only the first characters by code value. For example, "Alpha" sorts before
			// "beta" because 'A' (65) is less than 'b' (98); labels that share a first character
			// keep their relative order, because Collections.sort is stable.
			return o1.getLabel().charAt(0)-o2.getLabel().charAt(0);
		}
	}

	class AppViewHolder {
		private ImageView iconView;
		private TextView nameView;
		private CheckBox checkBox;
	}


	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.onPageStart(this, "NotificationSettingActivity");

		boolean notificationListener = isNotificationListenerEnabled();
		TorchLog.e("onResume: enable=" + notificationListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPageEnd(this, "NotificationSettingActivity");
	}



	/**
	 * Fixed package names that make up the top section of the list.
	 */
	public ArrayList<String> getHotAppPackages()
	{
		ArrayList<String> hotApps=new ArrayList<String>();
		hotApps.add("com.tencent.mobileqq");
		hotApps.add("com.tencent.mm");
		hotApps.add("com.immomo.momo");
		hotApps.add("com.sina.weibo");
		hotApps.add("com.facebook.katana");
		hotApps.add("com.instagram.android");
		hotApps.add("com.whatsapp");
		hotApps.add("com.google.android.gm");
		hotApps.add("com.facebook.orca");

		return hotApps;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the listener settings screen. resultCode is ignored and access is read
		// again, turning the switch on if access was granted.
		if (requestCode == 0) {
			if (isNotificationListenerEnabled()) {
				notificationEnabled = true;
				TorchPreferences.putBoolean(this, "NOTIFICATION_FLASH", true);
				switchView.setImageResource(SkinStyles.getSwitchIcon());
			}
		}
	}

}
