/*
 * Builds and caches name lists of the launchable activities that PackageManager reports for
 * ACTION_MAIN with CATEGORY_LAUNCHER, normalising labels for voice matching and adding special
 * names and aliases from ImpreciseMatcher.localMatcher. mAppList is filled by getInstalledAppNames
 * or getInstalledAppNamesForGrammar, whichever runs first while it is null, and
 * isInstalled(String) and getLaunchIntent read it, so they find nothing until one of those has
 * run. mAppForTipsList and mAppLaunchers are separate caches for tips and search, and release
 * clears only mAppList. The other checks query PackageManager on every call.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.lasf.util.ChineseFan2JianUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtil {
	private static final String TAG = "AppUtil";
	
	/**
	 * Plain holder filled through its setters; several instances may point at the same package and
	 * activity under different spoken labels.
	 */
	public static class AppInfo {
		private int mUID;
		private Drawable mIcon;
		private String mLabelName;
		private String mVersionName;
		private boolean mIsOnExtStorage;
		private boolean mIsSystemApp;
		private String mPackageName;
		private String mActivityName;
		
		/**
		 * @return the uID
		 */
		public int getUID() {
			return mUID;
		}

		/**
		 * @param uid the uID to set
		 */
		public void setUID(int uid) {
			this.mUID = uid;
		}

		/**
		 * @return the icon
		 */
		public Drawable getIcon() {
			return mIcon;
		}

		/**
		 * @param icon the icon to set
		 */
		public void setIcon(Drawable icon) {
			this.mIcon = icon;
		}

		/**
		 * @return the labelName
		 */
		public String getLabelName() {
			return mLabelName;
		}

		/**
		 * @param name the labelName to set
		 */
		public void setLabelName(String name) {
			this.mLabelName = name;
		}

		/**
		 * @return the versionName
		 */
		public String getVersionName() {
			return mVersionName;
		}

		/**
		 * @param versionName the versionName to set
		 */
		public void setVersionName(String versionName) {
			this.mVersionName = versionName;
		}

		/**
		 * @return the isOnExtStorage
		 */
		public boolean isOnExtStorage() {
			return mIsOnExtStorage;
		}

		/**
		 * @param isOnExtStorage the isOnExtStorage to set
		 */
		public void setIsOnExtStorage(boolean isOnExtStorage) {
			this.mIsOnExtStorage = isOnExtStorage;
		}

		/**
		 * @return the isSystemApp
		 */
		public boolean isSystemApp() {
			return mIsSystemApp;
		}

		/**
		 * @param isSystemApp the isSystemApp to set
		 */
		public void setIsSystemApp(boolean isSystemApp) {
			this.mIsSystemApp = isSystemApp;
		}

		/**
		 * @return the packageName
		 */
		public String getPackageName() {
			return mPackageName;
		}

		/**
		 * @param packageName the packageName to set
		 */
		public void setPackageName(String packageName) {
			this.mPackageName = packageName;
		}

		/**
		 * @param activiyName the activiyName to set
		 */
		public void setActivityName(String activiyName) {
			this.mActivityName = activiyName;
		}

		public String getActivityName() {
			return mActivityName;
		}

		@Override
		public String toString() {
			return "AppInfo [icon=" + mIcon + ", labelName=" + mLabelName + ", versionName=" + mVersionName + ", isOnExtStorage=" + mIsOnExtStorage
			+ ", isSystemApp=" + mIsSystemApp + ", packageName=" + mPackageName + ", activityName=" + mActivityName + "]";
		}
	}

	/**
	 * One entry per matchable name, so one activity can appear several times (label, pad name
	 * without "hd", special name, aliases); lookups scan in order and the first match wins.
	 */
	static ArrayList<AppInfo> mAppList = null;
	
	/**
	 * Built once by getInstalledAppNamesForTips and not cleared by release.
	 */
	static ArrayList<String> mAppForTipsList = null;
	/**
	 * Holds labels only trimmed and converted, not stripped of symbols or lowercased, so
	 * searchApps matches against text close to what the launcher shows.
	 */
	static ArrayList<AppInfo> mAppLaunchers = null;
	
	/**
	 * On a cache hit, returns the labels of every mAppList entry, including alias and special
	 * entries; otherwise queries launcher activities, rebuilds mAppList and returns the names in
	 * the order they were added.
	 */
	@SuppressLint("DefaultLocale")
	public final static synchronized String[] getInstalledAppNames(final Context context) {
		if (mAppList != null) {
			final List<String> names = new ArrayList<String>(mAppList.size());
			for (final AppInfo app : mAppList) {
				names.add(app.getLabelName());
			}
			Log.d(TAG, "return app list array");
			return names.toArray(new String[names.size()]);
		}
		
		Log.d(TAG, "create app list array");
		// True only when the default locale equals zh_TW exactly; other Chinese locales skip
		// conversion.
		final boolean zh_tw = Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault());
		final List<String> names = new ArrayList<String>();
		final PackageManager packageManager = context.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
		// With no launcher activities mAppList stays null and an empty array is returned, so the
		// next call queries again.
		if (null != resolveInfos && false == resolveInfos.isEmpty()) {
			// The assistant itself is always the first entry, pointing at its own MainActivity; if
			// conversion fails its name becomes an empty string.
			String leVoice = "乐语音";
			if (zh_tw) {
				try {
					leVoice = ChineseFan2JianUtil.fan2jian(leVoice);
				} catch (final IOException e) {
					e.printStackTrace();
					leVoice = "";
				}
			}
			names.add(leVoice);
			mAppList = new ArrayList<AppInfo>();
			AppInfo leVoiceInfo = new AppInfo();
			leVoiceInfo.setActivityName("com.lenovo.menu_assistant.MainActivity");
			leVoiceInfo.setPackageName(context.getPackageName());
			leVoiceInfo.setLabelName(leVoice);
			mAppList.add(leVoiceInfo);
			// The aliases found here are stored in mAppList only; the returned list is not added
			// to names.
			alisTreat(leVoice, "com.lenovo.menu_assistant.MainActivity", context.getPackageName());
			for (final ResolveInfo info : resolveInfos) {
					String tmpName = info.loadLabel(packageManager).toString();
					tmpName = tmpName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5 ]", "").trim();
					if (zh_tw) {
						try {
							tmpName = ChineseFan2JianUtil.fan2jian(tmpName);
						} catch (final IOException e) {
							e.printStackTrace();
							// A failed conversion still adds an entry, with an empty label.
							tmpName = "";
						}
					}
					final String activityName = info.activityInfo.name;
					final String packageName = info.activityInfo.packageName;
					tmpName = tmpName.toLowerCase().replace(" ", "");
					names.add(tmpName);
					AppInfo appInfo = new AppInfo();
					appInfo.setActivityName(activityName);
					appInfo.setPackageName(packageName);
					appInfo.setLabelName(tmpName);
					mAppList.add(appInfo);
					// On a pad a label ending in "hd" (already lowercased, so "HD" counts) also
					// gets an entry without the suffix, e.g. "qqhd" adds "qq" for the same
					// activity.
					if(OSBuild.isPad(context) && tmpName.endsWith("hd")){
						String padAppName = tmpName.substring(0, tmpName.length()-2);
						names.add(padAppName);
						AppInfo padAppInfo = new AppInfo();
						padAppInfo.setActivityName(activityName);
						padAppInfo.setPackageName(packageName);
						padAppInfo.setLabelName(padAppName);
						mAppList.add(padAppInfo);
						// When a special name exists, aliases are looked up for it instead of the
						// shortened name.
						String specialName = specialTreat(padAppName, activityName, packageName);
						if(specialName != null){
							names.add(specialName);
							padAppName = specialName;
						}
						
						List<String> alis = alisTreat(padAppName, activityName, packageName);
						if (alis != null) {
							names.addAll(alis);
						}
					}
					// Same order for the full label: a special name replaces tmpName before alias
					// lookup, so aliases of the plain label are not fetched.
					String specialName = specialTreat(tmpName, activityName, packageName);
					if(specialName != null){
						names.add(specialName);
						tmpName = specialName;
					}
					
					List<String> alis = alisTreat(tmpName, activityName, packageName);
					if (alis != null) {
						names.addAll(alis);
					}
			}
		}
		return names.toArray(new String[0]);
	}
	
	
	/**
	 * Compares the exact, case-sensitive launcher label, not the normalised names stored in
	 * mAppList, and returns the first matching icon or null.
	 */
	public static Drawable getAppIcon(Context context,  String appName){
		PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
		
		for (ResolveInfo ri : resolveInfos) {
			if(ri.loadLabel(packageManager).toString().equals(appName)){
				return ri.loadIcon(packageManager);
			}
		}
		return null;
	}
	
	/**
	 * Limits the launcher query to one package and returns the icon of whichever activity comes
	 * first, or null when the package has none.
	 */
	public static Drawable loadAppIcon(Context context,  String packageName){
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null)
		.addCategory(Intent.CATEGORY_LAUNCHER)
		.setPackage(packageName);
		
		for (ResolveInfo ri : packageManager.queryIntentActivities(intent, 0)) {
			return ri.loadIcon(packageManager);
		}
		return null;
	}
	
	/**
	 * Asks the matcher for a single replacement name and, when there is one, adds an entry for it;
	 * mAppList must already be non-null.
	 */
	private static String specialTreat(String appName, String activityName, String packageName){
		ImpreciseMatcher offlineMatcher = ImpreciseMatcher.localMatcher;
		String specialName = offlineMatcher.isSpecial(appName);
		if(specialName != null){
			AppInfo specialInfo = new AppInfo();
			specialInfo.setActivityName(activityName);
			specialInfo.setPackageName(packageName);
			specialInfo.setLabelName(specialName);
			mAppList.add(specialInfo);
		}
		return specialName;
	}
	
	/**
	 * Adds one mAppList entry per alias and returns the matcher's list as is, which may be null or
	 * empty.
	 */
	private static List<String> alisTreat(String appName, String activiyName,
			String packageName) {
		ImpreciseMatcher offlineMatcher = ImpreciseMatcher.localMatcher;
		List<String> alises = offlineMatcher.get(appName);
		if (alises != null && !alises.isEmpty()) {
			for (String alis : alises) {
				AppInfo alisInfo = new AppInfo();
				alisInfo.setActivityName(activiyName);
				alisInfo.setPackageName(packageName);
				alisInfo.setLabelName(alis);
				mAppList.add(alisInfo);
			}
		}
		return alises;
	}
	
	/**
	 * Lowercases the query and compares it exactly with stored labels, which the builders keep
	 * lowercase; spaces are not removed, so "we chat" does not match "wechat".
	 */
	@SuppressLint("DefaultLocale")
	public final static boolean isInstalled(final String name) {
		if (!TextUtils.isEmpty(name) && (mAppList != null)) {
			final String newName = name.toLowerCase();
			for(final AppInfo appInfo : mAppList) {
				final String labelName = appInfo.getLabelName();
				if(newName.equals(labelName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Live check: true only when the package has a launcher activity, compared case-insensitively.
	 */
	public final static boolean isInstalled(final Context context,
			final String pkg) {
		final PackageManager pm = context.getPackageManager();
		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
				mainIntent, 0);
		if (null != resolveInfos && false == resolveInfos.isEmpty()) {
			for (final ResolveInfo info : resolveInfos) {
				final String packageName = info.activityInfo.packageName;
				if (packageName.equalsIgnoreCase(pkg)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when the query returns any activity for an Intent that carries only the package, with
	 * no action or category.
	 */
	public final static boolean isInstalledPackage(final Context context, final String pkg) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent().setPackage(pkg);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		
		if(list != null && !list.isEmpty()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Matches the name case-insensitively against mAppList, so an alias resolves to the same
	 * component as the app label; NEW_TASK is set because the intent may be started from a
	 * non-Activity context.
	 */
	public final static Intent getLaunchIntent(final String name) {
		if (!TextUtils.isEmpty(name) && (mAppList != null)) {
			for(final AppInfo appInfo : mAppList) {
				final String labelName = appInfo.getLabelName();
				if(name.equalsIgnoreCase(labelName)) {
					final Intent intent = new Intent();
					intent.setComponent(new ComponentName(appInfo.getPackageName(), appInfo.getActivityName()));
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					return intent;
				}
			}
			
		}
		
		return null;
	}
	
	/**
	 * Only mAppList is dropped; the tips and launcher caches stay, and the next name request
	 * rebuilds mAppList.
	 */
	public static synchronized void release() {
		Log.d(TAG, "release app list");
		mAppList = null;
	}
	
	/**
	 * Returns names joined with a leading "\n" each, e.g. "\nwechat\nqq". A fresh build adds no
	 * assistant, pad, special or alias entries, so a mAppList built here holds only plain labels.
	 * Any exception is logged and the text gathered so far is returned.
	 */
	@SuppressLint("DefaultLocale")
	public final static synchronized String getInstalledAppNamesForGrammar(final Context context) {
		String appNames = "";
		try{
			if (mAppList != null) {
				for (final AppInfo app : mAppList) {
					if(app.getLabelName().length()> 0){
						appNames += "\n" + app.getLabelName();
					}					
				}
				Log.d(TAG, "return app list for grammar");
				return appNames;
			}
			
			Log.d(TAG, "create app list for grammar");
			final boolean zh_tw = Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault());
			
			final PackageManager packageManager = context.getPackageManager();
			final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
			
			if (null != resolveInfos && false == resolveInfos.isEmpty()) {
				mAppList = new ArrayList<AppInfo>();
				for (final ResolveInfo info : resolveInfos) {
					String tmpName = info.loadLabel(packageManager).toString();
					tmpName = tmpName.replaceAll("[^a-zA-Z0-9\u4e00-\u9fa5 ]", "").trim();
					// Labels empty after stripping are skipped before conversion; a failed
					// conversion still stores an empty-label entry but adds nothing to the text.
					if(tmpName.length() == 0){
						continue;
					}
					if (zh_tw) {
						try {
							tmpName = ChineseFan2JianUtil.fan2jian(tmpName);
						} catch (final IOException e) {
							e.printStackTrace();
							tmpName = "";
						}
					}
					final String acitivityName = info.activityInfo.name;
					final String packageName = info.activityInfo.packageName;
					tmpName = tmpName.toLowerCase().replace(" ", "");
					if(tmpName.length() > 0){
						appNames += "\n"+tmpName;
					}				
					
					AppInfo appInfo = new AppInfo();
					appInfo.setActivityName(acitivityName);
					appInfo.setPackageName(packageName);
					appInfo.setLabelName(tmpName);
					mAppList.add(appInfo);
				}
			}
		}catch(Exception ex){
			Log.w(TAG,ex);
		}
		
		return appNames;
	}
	
	/**
	 * get installed app label names for tips
	 * @param context
	 * @return
	 */
	@SuppressLint("DefaultLocale") 
	public final static synchronized String[] getInstalledAppNamesForTips(final Context context) {
		// Keeps non-system apps whose trimmed label consists only of ideographs and is not the
		// assistant's own name. When no app qualifies the list stays null, the logging call
		// throws, the outer catch returns null and the next call scans again.
		try{
			if(mAppForTipsList == null){
				final boolean zh_tw = Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault());
				final PackageManager packageManager = context.getPackageManager();
				final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
				for (final ResolveInfo info : resolveInfos) {
					try{
						String tmpName = info.loadLabel(packageManager).toString().trim();

						if (zh_tw) {
							tmpName = ChineseFan2JianUtil.fan2jian(tmpName);
						}

						// Tests the ApplicationInfo.FLAG_SYSTEM bit.
						boolean isSystemApp = ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);

						if (!isSystemApp) {
							if((tmpName.matches("[\u4e00-\u9fa5]+")) && !tmpName.equalsIgnoreCase("乐语音")){
								if (mAppForTipsList == null) {
									mAppForTipsList = new ArrayList<String>();
								}
								mAppForTipsList.add(tmpName);
							}						
						}
					}catch(Exception e){
						Log.w(TAG, e);
					}
				}
			}
			Log.d(TAG, mAppForTipsList.toString());
			// The list holds at least one name here, so the array has exactly its size.
			return mAppForTipsList.toArray(new String[1]);
		}catch(Exception ex){
			Log.w(TAG,ex);
			return null;
		}
	}
	
	@SuppressLint("DefaultLocale") 
	public static synchronized boolean initInstalledAppLaunchers(final Context context) {
		try{
			if(mAppLaunchers == null){
				final boolean zh_tw = Locale.TRADITIONAL_CHINESE.equals(Locale.getDefault());
				final PackageManager packageManager = context.getPackageManager();
				final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
				for (final ResolveInfo info : resolveInfos) {
					try{
						AppInfo app = new AppInfo();
						String labelName = info.loadLabel(packageManager).toString().trim();
						if (zh_tw) {
							labelName = ChineseFan2JianUtil.fan2jian(labelName);
						}
						app.setLabelName(labelName);
						app.setPackageName(info.activityInfo.packageName);
						app.setActivityName(info.activityInfo.name);
						if(mAppLaunchers == null){
							mAppLaunchers = new ArrayList<AppInfo>();
						}
						mAppLaunchers.add(app);
					}catch(Exception e){
						Log.w(TAG, e);
					}
				}
			}
			return true;
		}catch(Exception e){
			Log.w(TAG,e);
			return false;
		}
	}
	
	/**
	 * Case-sensitive substring search over mAppLaunchers; an empty query matches every app.
	 * Returns null, not an empty list, when nothing matches or the list could not be built; a null
	 * query makes each contains call throw, so every app is skipped and null is returned.
	 */
	public static synchronized ArrayList<AppInfo> searchApps(final Context context, final String query) throws InterruptedException {
		Log.d(TAG, "search apps");
		if(mAppLaunchers == null){
			initInstalledAppLaunchers(context);
		}
		try{
			if(mAppLaunchers != null && mAppLaunchers.size()>0){
				ArrayList<AppInfo> appList = null;
				for(AppInfo app:mAppLaunchers){
					try{
						if(app.getLabelName().contains(query)){
							if(appList == null){
								appList = new ArrayList<AppInfo>();
							}
							appList.add(app);
						}
					}catch(Exception e){
						Log.w(TAG, e);
					}				
				}
				if(appList != null && appList.size()>0){
					return appList;
				}else{
					return null;
				}
			}else{
				return null;
			}
		}catch(Exception e){
			Log.w(TAG,e);
			return null;
		}
	}
}
