/*
 * Performs the server handshake and plain HTTP requests. connect posts the PostParam fields plus
 * did, stm and key to /lasf/connect. It requires a JSON reply whose status is "success" and
 * returns its uid. request runs any request on a new AndroidHttpClient with 15-second connect and
 * read timeouts, returns the body as a string and closes the client afterwards.
 */
package com.lenovo.menu_assistant.base.lv_net;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.lenovo.lasf.speech.net.SecUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class LasfClient {
	private static final String TAG = "LasfClient";
	
    /**
     * 获取一个默认设置过的AndroidHttpClient对象用于使用
     * @return
     */
	public static AndroidHttpClient getDefaultHttpCilent(){
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("android client");
		// Both timeouts are in milliseconds; the caller owns the returned client and must close
		// it.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
		return httpClient;
	}
	
	/**
	 * 同步网络连接服务器<br/>
	 * 调用此方法需要申明权限 android.permission.INTERNET
	 * @param context
	 * @return 返回的uid
	 * @throws Exception 
	 */
	public static long connect(Context context)throws Exception{
		try {
			PostParam pp = new PostParam(LasfConstant.getDeviceId(context));
			
			HttpPost httpPost = new HttpPost(LasfConstant.getServerUrl() + "/lasf/connect");
			httpPost.setHeader("Connection", "close");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("dtp", pp.dtp));
			nvps.add(new BasicNameValuePair("ver", pp.ver));
			nvps.add(new BasicNameValuePair("dev", pp.dev));
			// Adds the timestamp, device id and the SecUtil key derived from both, so the stm sent
			// is the one the key was made from.
			useKeyAndSecret(nvps, LasfConstant.getDeviceId(context));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			String responseContent = request(httpPost);
			//解析返回值
			JSONObject json = new JSONObject(responseContent);  
			// Compared case-insensitively; a missing status reads as "" and throws, and a missing
			// uid makes getLong throw a JSONException.
			if(!"success".equalsIgnoreCase(json.optString("status"))){
				throw new IllegalStateException("状态不正确");
			}
			long uid = json.getLong("uid");
			return uid;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static void useKeyAndSecret(List<NameValuePair> nvps, String did){
		long stm = System.currentTimeMillis();
		String key = SecUtil.genKey(did, stm);
		nvps.add(new BasicNameValuePair("stm", "" + stm));
		nvps.add(new BasicNameValuePair("did", "" + did));
		nvps.add(new BasicNameValuePair("key", "" + key));
	}
	
	/**
	 * 执行请求服务器
	 * @param request
	 * @return 服务器返回值
	 * @throws Exception 
	 */
	public static String request(HttpUriRequest request)throws Exception{
		return request(request, "被忽略的内容");
	}
	
	
	/**
	 * 执行请求服务器
	 * @param request
	 * @param descPostContent 请求描述
	 * @return 服务器返回值
	 * @throws Exception 
	 */
	public static String request(HttpUriRequest request, String descPostContent)throws Exception{
		// Each call uses its own client, so calls share no connection state.
		AndroidHttpClient httpClient = getDefaultHttpCilent();
		try {
			HttpResponse response = httpClient.execute(request);
			response.getStatusLine().getStatusCode();
			BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws an HttpResponseException for status codes of 300 and
			// above, so only successful bodies are returned.
			String responseContent = basicResponseHandler.handleResponse(response);
			return responseContent;
		} catch (Exception e) {
			httpClient.close();
			throw e;
		}finally{
			httpClient.close();
		}
	}
}
