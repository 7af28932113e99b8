/*
 * Implements LasfHttpClient over AndroidHttpClient, with one client per call that is closed in
 * finally. requestLasfNlp, syncChat and queryGreyCfg first ensure a uid, either read from
 * preferences or fetched through LasfClient.connect and saved. They then build a query URL with
 * package, device and signing fields and send it as a POST through queryUpdate. queryUpdate logs
 * failures and returns null, so those three return null on any error. The two downloadFile methods
 * let errors propagate instead.
 */
package com.lenovo.menu_assistant.base.lv_net;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONObject;

/**
 * 服务器请求实现.
 * 
 */
public class LasfHttpClientImpl implements LasfHttpClient {
	private final String TAG = "LasfHttpClient";
	protected Context mContext = null;

	/**
	 * Private so that no instance lacks a Context; every request method dereferences mContext.
	 */
	@SuppressWarnings("unused")
	private LasfHttpClientImpl() {
	}

	public LasfHttpClientImpl(Context context) {
		mContext = context;
	}

	/**
	 * 获取更新文件
	 * 
	 * @param querySmartUpdate
	 * @return 字符串
	 * @throws Exception
	 */
	@Override
	public String queryUpdate(HttpUriRequest querySmartUpdate) throws Exception {
		String html = null;
		// The client is created with an empty user agent and closed in finally, even when the
		// fetch fails.
		AndroidHttpClient client = AndroidHttpClient.newInstance("");
		try {
			HttpResponse response = client.execute(querySmartUpdate);
			Log.d(TAG, "status:" + response.getStatusLine().getStatusCode());

			HttpEntity entity = response.getEntity();
			BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
			// A status of 300 or above throws here, is caught below and leaves html null.
			html = basicResponseHandler.handleResponse(response);
			entity.consumeContent();
			if (html.length() > Integer.MAX_VALUE) {
				throw new Exception("queryRuleFileUpdate(),contentLength > Integer.MAX_VALUE");
			}
		} catch (Exception e) {
			// 只记录日志，不抛异常
			Log.w(TAG, "except:", e);
		} finally {
			client.close();
		}
		return html;
	}

	/**
	 * 保存URL为文件
	 * 
	 * @param querySmartUpdate
	 * @param saveFile
	 * @throws Exception
	 */
	@Override
	public void downloadFile(HttpUriRequest querySmartUpdate, File saveFile)
			throws Exception {
		AndroidHttpClient client = AndroidHttpClient.newInstance("");
		try {
			HttpResponse response = client.execute(querySmartUpdate);

			HttpEntity entity = response.getEntity();

			// Both streams close before the client does; the body is copied in 1 KB chunks,
			// replacing any existing content of saveFile.
			try (InputStream in = entity.getContent();
					OutputStream fileWriter = new FileOutputStream(saveFile)) {
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) != -1) {
					fileWriter.write(buffer, 0, len);
				}
			}

		} finally {
			client.close();
		}
	}

	/**
	 * Joins lines with "\n", so the result always ends with a newline and "\r\n" becomes "\n".
	 * After end of stream it reads twice more with 100 ms pauses, three null reads in all, before
	 * it stops. An interrupt ends the loop and keeps the text read so far.
	 */
	private String inputStreamToString(InputStream is) throws IOException {
		String s = "";
		String line = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			int iRetryTimes = 0;
			while (true) {
				if ((line = rd.readLine()) != null) {
					s += line + "\n";
					continue;
				}
				// 读到流末尾后稍等再重读,最多3次
				if (++iRetryTimes >= 3) {
					break;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// 重读前的等待被中断; 流读取错误则抛给调用者
		}
		return s;
	}

	/**
	 * 下载URL内容并返回
	 * 
	 * @param querySmartUpdate
	 * @return 下载的内容
	 * @throws Exception
	 */
	@Override
	public String downloadFile(HttpUriRequest querySmartUpdate)
			throws Exception {
		// Starts as "" so an empty body returns "" rather than null; exceptions reach the caller
		// after the client is closed.
		String html = "";
		AndroidHttpClient client = AndroidHttpClient.newInstance("");
		try {
			HttpResponse response = client.execute(querySmartUpdate);

			HttpEntity entity = response.getEntity();

			try (InputStream in = entity.getContent()) {
				html = inputStreamToString(in);
			}

		} finally {
			client.close();
		}
		return html;
	}

	/**
	 * 获取云端的命令关键词, 命令树数据
	 * 
	 * @param query
	 *            查询条件
	 * @return NLP定义的文本文件
	 * @throws Exception
	 */
	public String requestLasfNlp(String query) throws Exception {
		try {
			long uid = LasfConstant.getUid(mContext);
			// -1 means no stored uid; the fetched uid is saved so later calls skip the handshake,
			// and a failed connect lands in the catch and gives null.
			if (uid == -1) {
				uid = LasfClient.connect(mContext);
				LasfConstant.saveUid(mContext, uid);
			}
			StringBuffer uri = new StringBuffer();
			// Only cmd is URL-encoded; all parameters travel in the URL and the POST has no body.
			uri.append(LasfConstant.getServerUrl()).append("/lasf/nlp?")
					.append("uid=").append(uid)
					.append("&vdm=").append("all")
					.append("&app=").append(mContext.getPackageName())
					.append("&cmd=").append(URLEncoder.encode(query, "UTF8"));
			HttpUriRequest req = new HttpPost(uri.toString());
			String nlp = queryUpdate(req);
			return nlp;
		} catch (Exception e) {
			Log.w(TAG, "catched:", e);
		}
		return null;
	}

	/**
	 * 生成userAgent对应的属性字符串.
	 * 
	 * @return
	 */
	protected String getUserAgent() {
		// Each put can fail on its own; an exception leaves whatever was already added, e.g. an
		// object without "version" when package info can't be read.
		JSONObject agent = new JSONObject();
		try {
			agent.put("plf",
					URLEncoder.encode("android " + Build.VERSION.SDK_INT,
							"UTF8"));
			agent.put("name", mContext.getPackageName());
			agent.put("version", mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		return agent.toString();
	}

	/**
	 * 同步对话.
	 * 
	 * @param question
	 *            问题
	 * @param answer
	 *            答案
	 * @param src
	 *            引擎
	 * @return 服务器返回内容
	 * @throws Exception
	 */
	public String syncChat(String question, String answer, String src)
			throws Exception {
		try {
			// uid
			long uid = LasfConstant.getUid(mContext);
			if (uid == -1) {
				uid = LasfClient.connect(mContext);
				LasfConstant.saveUid(mContext, uid);
			}

			String did = LasfConstant.getDeviceId(mContext);
			// The same stm goes into the URL and into genKey.
			long stm = System.currentTimeMillis();
			StringBuffer uri = new StringBuffer();
			// plf is encoded because it contains a space. dtp joins MANUFACTURER and DEVICE with
			// "_" unencoded, and question, answer and engine are added, encoded, only when
			// non-empty.
			uri.append(LasfConstant.getServerUrl())
					.append("/lasf/sync/chat?")
					.append("plf=")
					 .append(URLEncoder.encode("android " +
					 Build.VERSION.SDK_INT, "UTF8"))
					.append("&pkg=").append(mContext.getPackageName())
					.append("&pkgv=").append(mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionName)
					.append("&ver=").append(LASF_VER)
					.append("&dtp=").append(Build.MANUFACTURER)
					.append("_").append(Build.DEVICE)
					.append("&did=").append(did)
					.append("&uid=").append(uid)
					.append("&dev=").append(LasfConstant.LASF_DEV)
					.append("&stm=").append(stm)
					.append("&key=").append(com.lenovo.lasf.speech.net.SecUtil.genKey(did, stm))
					.append(StringUtil.isEmpty(question) ? "" : "&question="
							+ URLEncoder.encode(question, "UTF8"))
					.append(StringUtil.isEmpty(answer) ? "" : "&answer="
							+ URLEncoder.encode(answer, "UTF8"))
					.append(StringUtil.isEmpty(src) ? "" : "&engine="
							+ URLEncoder.encode(src, "UTF8"));

			HttpPost post = new HttpPost(uri.toString());
			String response = queryUpdate(post);

			return response;
		} catch (Exception e) {
			// 不抛异常,返回null
		}
		return null;
	}

	/**
	 * Sent as the ver parameter by syncChat and queryGreyCfg.
	 */
	private final String LASF_VER = "1.1.7";

	/**
	 * 获取现网配置
	 * 
	 * @throws Exception
	 */
	public JSONObject queryGreyCfg() throws Exception {
		try {
			// uid
			long uid = LasfConstant.getUid(mContext);
			if (uid == -1) {
				uid = LasfClient.connect(mContext);
				LasfConstant.saveUid(mContext, uid);
			}

			String did = LasfConstant.getDeviceId(mContext);
			long stm = System.currentTimeMillis();
			StringBuffer uri = new StringBuffer();
			uri.append(LasfConstant.getServerUrl())
					.append("/lasf/grey?")
					.append("plf=")
					 .append(URLEncoder.encode("android " +
					 Build.VERSION.SDK_INT, "UTF8"))
					.append("&pkg=").append(mContext.getPackageName())
					.append("&pkgv=").append(mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionName)
					.append("&ver=").append(LASF_VER)
					.append("&dtp=").append(Build.MANUFACTURER)
					.append("_").append(Build.DEVICE)
					.append("&did=").append(did)
					.append("&uid=").append(uid)
					.append("&dev=").append(LasfConstant.LASF_DEV)
					.append("&stm=").append(stm)
					.append("&key=").append(com.lenovo.lasf.speech.net.SecUtil.genKey(did, stm));
			
			HttpPost post = new HttpPost(uri.toString());
			
			String response = queryUpdate(post);
			// A null or non-JSON reply from queryUpdate throws here and is caught below, so the
			// method returns null.
			JSONObject jsonResp = new JSONObject(response);
			// Compared case-sensitively here, unlike in LasfClient.connect.
			if (!"success".equals(jsonResp.optString("status"))) {
				return null;
			}
			
			return jsonResp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
