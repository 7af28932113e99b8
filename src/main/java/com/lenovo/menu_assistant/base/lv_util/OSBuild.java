/*
 * Static helpers that report facts about the device and the running process. They log Build
 * fields, match model and display strings, classify the screen size, read the Android ID and
 * system properties (through a getprop shell process), log long text in chunks, check the current
 * process name, and look for one enabled accessibility service. isDebugOn gets a log level from a
 * config file on external storage. A worker thread reads it and wakes the caller through the
 * shared lock, and the caller waits at most one second.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.lenovo.lasf.util.LasfLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class OSBuild {
	private static final String TAG = "OSBuild";
	/**
	 * Monitor used only for the handshake between LogLevel and its worker thread.
	 */
	private static final Object lock = new Object();

	/**
	 * print the constant value of android.os.Build
	 */
	public static void print() {
		Log.i(TAG, "android.os.Build.BOARD:::" + Build.BOARD);
		Log.i(TAG, "android.os.Build.BOOTLOADER:::" + Build.BOOTLOADER);
		Log.i(TAG, "android.os.Build.BRAND:::" + Build.BRAND);
		Log.i(TAG, "android.os.Build.CPU_ABI:::" + Build.CPU_ABI);
		Log.i(TAG, "android.os.Build.CPU_ABI2:::" + Build.CPU_ABI2);
		Log.i(TAG, "android.os.Build.DEVICE:::" + Build.DEVICE);
		Log.i(TAG, "android.os.Build.DISPLAY:::" + Build.DISPLAY);
		Log.i(TAG, "android.os.Build.FINGERPRINT:::" + Build.FINGERPRINT);
		Log.i(TAG, "android.os.Build.HARDWARE:::" + Build.HARDWARE);
		Log.i(TAG, "android.os.Build.HOST:::" + Build.HOST);
		Log.i(TAG, "android.os.Build.ID:::" + Build.ID);
		Log.i(TAG, "android.os.Build.MANUFACTURER:::" + Build.MANUFACTURER);
		Log.i(TAG, "android.os.Build.MODEL:::" + Build.MODEL);
		Log.i(TAG, "android.os.Build.PRODUCT:::" + Build.PRODUCT);
		Log.i(TAG, "android.os.Build.RADIO:::" + Build.RADIO);
		Log.i(TAG, "android.os.Build.SERIAL:::" + Build.SERIAL);
		Log.i(TAG, "android.os.Build.TAGS:::" + Build.TAGS);
		Log.i(TAG, "android.os.Build.TIME:::" + Build.TIME);
		Log.i(TAG, "android.os.Build.TYPE:::" + Build.TYPE);
		Log.i(TAG, "android.os.Build.UNKNOWN:::" + "unknown");
		Log.i(TAG, "android.os.Build.USER:::" + Build.USER);
	}

	/**
	 * Exact, case-sensitive comparison against the whole Build.MODEL string.
	 */
	public static boolean isK920() {
		String model = Build.MODEL;
		if (model.equals("Lenovo K920")) {
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive substring test on Build.DISPLAY; any exception yields false.
	 */
	public static boolean isVibe() {
		try {
			String disp = Build.DISPLAY.toLowerCase();
			boolean valid = disp.contains("vibe");
			return valid;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isVibe28() {
		try {
			String disp = Build.DISPLAY.toLowerCase();
			Log.d(TAG, disp);
			// Prefix checks: "vibeui_v2.8x" and "vibeui_v4.1" match, "vibeui_v2.7" and "vibeui_v6"
			// do not, and "vibeui_v30" also matches because of the "vibeui_v3" prefix.
			boolean valid = disp.startsWith("vibeui_v2.8") ||disp.startsWith("vibeui_v2.9") || disp.startsWith("vibeui_v3") || disp.startsWith("vibeui_v4") || disp.startsWith("vibeui_v5");
			return valid;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isPad(Context context) {
		int screenLayout = 0;
		Configuration cfg = context.getResources().getConfiguration();
		screenLayout = cfg.screenLayout;
		// The mask keeps only the size bits, so LARGE and XLARGE screens count as a pad and NORMAL
		// or SMALL do not.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return true;
		}
		return false;
	}

	public static String getAndroidID(ContentResolver cr) {
		return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

	}
	
	public static boolean isZUIROM(){
		// The property counts as absent when the read gives null, "" or the literal "null", since
		// StringUtil.isEmpty treats all three as empty.
		String zukVersion = getSystemProperty("ro.com.zui.version");
		return !StringUtil.isEmpty(zukVersion);
	}

	private static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			// Only the first line of getprop's output is returned; an IOException logs and returns
			// null.
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(
					p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			Log.e(TAG, "Unable to read sysprop " + propName, ex);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}
	
    /**
     * 分段打印长文本,避免日志过长时被截断
     */
    public static void show(String TAG, String str) {
        // The text is trimmed and then logged in 3000-char slices, each trimmed again: for example
        // 7000 chars log as 0-3000, 3000-6000 and 6000-7000.
        str = str.trim();
        int index = 0;
        int maxLength = 3000;
        String sub;
        while (index < str.length()) {
            if (str.length() <= index + maxLength) {
                sub = str.substring(index);
            } else {
                sub = str.substring(index, index + maxLength);
            }
            index += maxLength;
            Log.d(TAG, sub.trim());
        }
    }
	public static synchronized boolean isDebugOn() {
		int logLevel = LogLevel();
		// Level.CONFIG is 700, so the default WARNING (900) and INFO (800) give false, while FINE
		// (500) gives true.
		if (logLevel <= Level.CONFIG.intValue()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Written by the worker thread and read by the caller; until a first read completes it holds
	 * WARNING (900).
	 */
	private static int logLevel = Level.WARNING.intValue();

	// Reads the log level on a worker thread, waiting at most one second for it
	private static synchronized int LogLevel() {
		Thread t = new Thread() {
			private int readLogLevelFromConfig() {
				// INFO (800) is used when storage isn't mounted, the file or "log.level" key is
				// missing, or the value fails Integer parsing (caught below).
				int tmplogLevel = Level.INFO.intValue();// default INFO
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File f = new File(Environment.getExternalStorageDirectory(),
							".lasf/log.config");
					if (f.isFile() && f.exists()) {
						Properties pp = new Properties();
						FileInputStream fr = null;
						try {
							fr = new FileInputStream(f);
							pp.load(fr);
							String tmp = pp.getProperty("log.level");
							if (null != tmp) {
								tmplogLevel = Integer.valueOf(tmp);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (null != fr) {
								try {
									fr.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}

					}
				}
				LasfLogger.i(TAG, "current log level=" + tmplogLevel);
				return tmplogLevel;
			}

			@Override
			public void run() {
				// The field is assigned before notifyAll so the woken caller reads the new value.
				logLevel = readLogLevelFromConfig();
				synchronized (lock) {
					lock.notifyAll();
				}

			}
		};
		t.start();
		synchronized (lock) {
			try {
				// Waits at most 1000 ms; if the read is slower, the value left by an earlier call
				// (or WARNING) is returned. Because the method is synchronized, concurrent callers
				// run one after another.
				lock.wait(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return logLevel;
	}

	public static String getCurProcessName(Context context) {

		// The running-process list is searched for this pid; null is returned when no entry
		// matches.
		int pid = android.os.Process.myPid();

		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
				.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

	public static boolean checkEnabledAccessibilityService(Context context) {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Only services with generic feedback are listed, and the ID must equal the package name
		// followed by "/.accessibility.LVAccessibilityService" exactly.
		List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager
				.getEnabledAccessibilityServiceList(
						AccessibilityServiceInfo.FEEDBACK_GENERIC);
		Log.d(TAG, "checkEnabledAccessibilityService: "
				+ accessibilityServices.size());
		for (AccessibilityServiceInfo info : accessibilityServices) {
			Log.d(TAG, "checkEnabledAccessibilityService: " + info.getId());
			if (info.getId().equals(
					context.getPackageName()
							+ "/.accessibility.LVAccessibilityService")) {

				return true;
			}
		}
		return false;
	}
}
