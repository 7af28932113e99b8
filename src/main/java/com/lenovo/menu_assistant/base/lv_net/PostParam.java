/*
 * Request fields for a connect call: the given device id, plus dtp built from Build.MANUFACTURER
 * and Build.DEVICE joined by an underscore, and fixed ver and dev values.
 */
package com.lenovo.menu_assistant.base.lv_net;

import android.os.Build;

/**
 * connect请求的参数.
 */
public class PostParam {
	public String did;
	public String dtp = Build.MANUFACTURER + "_" + Build.DEVICE;
	public String ver = "1.1.7";
	public String dev = LasfConstant.LASF_DEV;

	public PostParam(String did) {
		this.did = did;
	}
}
