/*
 * Holds server paths and update keys and resolves the server base URL. It caches the device's
 * ANDROID_ID after the first lookup and reads or writes the uid in shared preferences, where -1
 * means no uid yet. LasfHttpClientImpl checks for that -1 to decide whether to run
 * LasfClient.connect first.
 */
package com.lenovo.menu_assistant.base.lv_net;

import android.content.Context;
import android.provider.Settings;

import com.lenovo.menu_assistant.base.lv_util.SharedPreferencesUtils;

/**
 * 常量
 *
 */
public class LasfConstant {
	public static final String UPDATE_KEY_RULE_VERSION = "update_rule_version";// 模块更新版本
	public static final String UPDATE_KEY_TIPS_VERSION = "update_tips_version";// 命令词更新版本
	public static final String UPDATE_KEY_TIPS_APP_VERSION = "update_tips_app_version";// 命令词更新APP版本,与上条配合使用

	public static final String LASF_DEV = "lenovo.ecs.vt";
	private static final String HTTP_HOST = "https://assistant-server.example";

	public static final String HTTP_POSTFIX_QUERY_RULEFILE_UPDATE = "/lasf/client/query?filename=menu_assistant_rule.xml";
	
	public static final String HTTP_POSTFIX_QUERY_TIPS_UPDATE = "/lasf/client/query?filename=menu_assistant_tips.txt";
	
	/**
	 * 设备id
	 */
	private static String sDid = null;
	
	public static String getServerUrl(){
		// The system property lasf.server.url, when set, replaces the built-in host for every
		// request path.
		return System.getProperty("lasf.server.url", HTTP_HOST);
	}
	
	/**
	 * 获取设备ID
	 * @return 
	 */
	public static String getDeviceId(Context context){
		// Only the first call in a process queries Settings; later calls return the stored value
		// whatever Context is passed.
		if(sDid ==null){
			sDid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return sDid;
	}
	
	public static long getUid(Context context){
		// -1 is returned until saveUid has stored a uid.
		return SharedPreferencesUtils.getLong(context.getApplicationContext(), "uid", -1L);
	}
	
	public static void saveUid(Context context, long uid){
		SharedPreferencesUtils.saveLong(context.getApplicationContext(), "uid", uid);
	}
}
