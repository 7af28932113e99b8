/*
 * Initializes the DuerSDK once per process with an app id and key. The first caller takes s_mutex.
 * If a JSON config file exists on external storage, its appid and appkey replace the built-in
 * values, and then initSDK is called. s_inited is set after the attempt even when initSDK throws,
 * so later calls return at once and never retry.
 */
package com.baidu.speech.easr;

import android.app.Application;
import android.util.Log;

import com.baidu.duersdk.DuerSDK;
import com.baidu.duersdk.DuerSDKFactory;
import com.baidu.duersdk.utils.FileUtil;

import java.io.File;

import org.json.JSONObject;

public class DuerSDKInit {
    private static final String TAG = "DuerSDKInit";
    private static String Dumi_appid = "YOUR_DUER_APP_ID";
    private static String Dumi_appkey = "YOUR_DUER_APP_KEY";

    private static final Object s_mutex = new Object();
    private static boolean s_inited = false;

    public static void Init(Application app) {
        if (s_inited) return;
        synchronized (s_mutex) {
            if (s_inited) return;
            Log.d(TAG, "before init DuerSDK");

            DuerSDK duerSDK = DuerSDKFactory.getDuerSDK();
            // 如果存在配置文件，则从中读取appid和appkey
            File file = new File("sdcard/baidu/duersdk/sdkconfig.txt");
            if (file.isFile() && file.exists()) {
                try {
                    Log.d(TAG, "init: if ");
                    String fileOutputString = FileUtil.getFileOutputString("sdcard/baidu/duersdk/sdkconfig.txt");
                    JSONObject jsonObject = new JSONObject(fileOutputString);
                    // If appkey is missing, the exception comes after appid is already replaced,
                    // so the new id is paired with the default key.
                    Dumi_appid = jsonObject.getString("appid");
                    Dumi_appkey = jsonObject.getString("appkey");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                duerSDK.initSDK(app, Dumi_appid, Dumi_appkey);
            } catch (Throwable e) {
                Log.d(TAG, " duerSDK initSDK e : " + e);
            }
            s_inited = true;
            Log.d(TAG, "after init DuerSDK");
        }
    }
}
