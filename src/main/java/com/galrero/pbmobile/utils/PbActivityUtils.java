/*
 * Static helpers that ask ActivityManager and PackageManager about processes, tasks and declared
 * activities, build device identity and description strings, size a window against the default
 * display, and switch FLAG_SECURE on windows. The secure-screen helpers tie the flag to a
 * lifecycle. For an activity, a PbLifecycleFragment tagged "empty" is added, so the flag is set on
 * resume and cleared on stop. For a fragment, the flag follows the fragment's shown/hidden
 * listener and is applied to its host activity's window.
 */
package com.galrero.pbmobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.pbmobile.PbBaseActivity;
import com.galrero.pbmobile.PbBaseFragment;

import java.util.HashSet;
import java.util.List;

public class PbActivityUtils {
	/**
	 * Private, so the class is only used through its static methods.
	 */
	private PbActivityUtils() {
	}

	/**
	 * 自己的应用是否处于前台
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is fetched. Its top activity's package is matched against a fixed
		// package name, not against context.getPackageName().
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals("com.galrero.pbmobile")) {
			return true;
		}

		return false;
	}

	public static boolean isForeground(Context context)
	{
		// From Lollipop on, the answer comes from the importance of this app's own process, and a
		// null context or a null process list gives false. Older versions fall back to the
		// running-task check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
			if (context != null) {
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				appProcesses = mActivityManager.getRunningAppProcesses();
				if (appProcesses != null) {
					// The name of the process that this object is associated with.
					for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
						// Processes are matched by the package name, so only a process named
						// exactly after the package counts. It returns true only at
						// IMPORTANCE_FOREGROUND, not at visible or service levels.
						if (appProcess.processName.equals(context.getPackageName())) {
							PbLog.d("process_im"," process importance" + appProcess.importance );
							if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
								return true;
							}
						}
					}
				}
			}
		} else {
			return  isRunningForeground(context);
		}
		return false;
	}

	/**
	 * 判断App是否已启动
	 */
	public static boolean isAppProcessRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		// getRunningAppProcesses can return null, and then the app is reported as not running.
		if (list != null) {
			String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo process : list) {
				if (process.processName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * 判断某个界面是否在前台
	 *
	 * @param activity 要判断的Activity
	 * @return 是否在前台显示
	 */
	public static boolean isTopActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// An empty task list gives false.
		if (tasks.size() > 0) {
			String packageName = tasks.get(0).topActivity.getPackageName();
			if ("".equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	public static String getHardInfo(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String hardInfo = "";
		// Any exception from reading the telephony device id, such as one caused by a missing
		// permission, is treated as an empty id.
		try {
			hardInfo = phoneMgr.getDeviceId();
		} catch (Exception e) {
			hardInfo = "";
		}
		// With no device id, ANDROID_ID is used, with Build.SERIAL appended when present. For
		// example, id "abc" and serial "X1" give "abcX1".
		if (hardInfo == null || hardInfo.isEmpty()) {
			String serialNo = Build.SERIAL;
			hardInfo = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (serialNo != null && !serialNo.isEmpty()) {
				hardInfo += serialNo;
			}
		}
		// The fixed fallback applies only when hardInfo is still null at this point. That happens
		// when ANDROID_ID is null and no serial was appended.
		if (hardInfo == null) {
			hardInfo = "pobodefault";
		}
		return hardInfo;
	}

	public static String getPhoneInfo() {


		// Concatenates the Build fields into one "Name: value, Name: value" string. Fields that
		// are null print as "null".
		String info = "Product: " + Build.PRODUCT;
		info += ", CPU_ABI: " + Build.CPU_ABI;
		info += ", TAGS: " + Build.TAGS;
		info += ", VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
		info += ", MODEL: " + Build.MODEL;
		info += ", SDK: " + Build.VERSION.SDK;
		info += ", VERSION.RELEASE: " + Build.VERSION.RELEASE;
		info += ", DEVICE: " + Build.DEVICE;
		info += ", DISPLAY: " + Build.DISPLAY;
		info += ", BRAND: " + Build.BRAND;
		info += ", BOARD: " + Build.BOARD;
		info += ", FINGERPRINT: " + Build.FINGERPRINT;
		info += ", ID: " + Build.ID;
		info += ", MANUFACTURER: " + Build.MANUFACTURER;
		info += ", USER: " + Build.USER;


		return info;
	}


	/**
	 * 判断App是否已启动
	 */
	public static boolean isAppLaunched(Context context) {
		// Collects every activity class this package declares, then scans up to 1000 running tasks
		// for one whose base activity is among them. Unlike isAppProcessRunning, this needs a task
		// that was started at one of this app's activities.
		HashSet<String> classNames = getActivityClassNames(context);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1000);

		for (ActivityManager.RunningTaskInfo info : list) {
			if (classNames.contains(info.baseActivity.getClassName())) {
                return true;
            }
		}
		return false;
	}

	/**
	 * 根据包名获取当前包所有的activity全称
	 */
	private static HashSet<String> getActivityClassNames(Context context) {
		// Returns an empty set when the package info cannot be read or lists no activities, so
		// isAppLaunched then finds no match.
		HashSet<String> activityNames = new HashSet<>();
		//获得PackageManager对象
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packInfo != null && packInfo.activities != null) {
			//获得Activity
			ActivityInfo[] activities = packInfo.activities;
			for (ActivityInfo aty : activities) {
				activityNames.add(aty.name);
			}
		}
		return activityNames;
	}

	/**
	 * 适配不同的分辨率的窗口大小
	 *
	 * @param context      context
	 * @param window       dialogFragment dialog popWindow 要适配的窗口
	 * @param widthFactor  窗口和宽度
	 * @param heightFactor 窗口和高度
	 */
	public static void setupWindowSize(Context context, Window window, float widthFactor, float heightFactor) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			Point size = new Point();
			display.getSize(size);
			// A negative factor keeps the window's current width or height. Otherwise the display
			// size is scaled and truncated: a 1080 px wide display with widthFactor 0.8 gives 864.
			// A null window leaves everything unchanged.
			params.width = widthFactor < 0 ? params.width : (int) (size.x * widthFactor);
			params.height = heightFactor < 0 ? params.height : (int) (size.y * heightFactor);
			window.setAttributes(params);
		}
	}

	/**
	 * 资金账号保护机制 Activity（application）
	 */
	public static void screenSecureForActivity(@NonNull PbBaseActivity activity, boolean enableScreenSecure) {
		// Disabling clears the flag at once and attaches nothing. Enabling adds a new lifecycle
		// fragment on each call.
		if (!enableScreenSecure) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			return;
		}

		PbLifecycleFragment fragment = new PbLifecycleFragment();
		activity.getFragmentManager().beginTransaction().add(fragment,"empty").commit();
		// commit only schedules the transaction, so a listener set right after it is in place
		// before the fragment's lifecycle callbacks arrive.
		fragment.setActivityLifeChangedListener(new PbInterfaceActivityLifeChanged() {
			@Override
			public void onActivityResume(Activity resumedActivity) {
				// While set, FLAG_SECURE keeps the window out of screenshots and screen
				// recordings. Here it holds from resume until stop.
				resumedActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}

			@Override
			public void onActivityStop(Activity stoppedActivity) {
				stoppedActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		});
	}

	public static void screenSecureForFragment(@NonNull PbBaseFragment fragment) {
		// The flag goes on the host activity's window, so it covers the whole screen while the
		// fragment is shown. getActivity() must be non-null whenever the listener fires.
		fragment.setLifeChangedListenner(load -> {
			if (load) {
				fragment.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		});
	}
}
