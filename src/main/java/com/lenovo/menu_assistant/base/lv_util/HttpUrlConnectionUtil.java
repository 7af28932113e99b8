/*
 * Fetches a URL by HTTP GET and returns the whole body as UTF-8 text. It returns null on a non-200
 * status or on any exception, and it always disconnects afterwards.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionUtil {
	private static final String TAG = "HttpUrlConnectionUtil";

	/**
	 * GET请求, 返回UTF-8文本; 请求失败返回null.
	 */
	public static String requestByGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 15 s, so a server that does not answer
			// costs at most about that much per phase.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The bytes are decoded once, after all of them have arrived, so a multi-byte
			// character split across two 1024-byte reads still decodes correctly.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "catched:", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
