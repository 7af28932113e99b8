/*
 * Base for rule adapters that turn a user's query text into an IModule and parse cloud result
 * JSON. Most hooks return null here, so a subclass overrides only what it supports.
 * parseCalendarResult is the exception and hands its work to NlpParserUtil. init stores the
 * Context that asyncReportDomain later passes to the HTTP client, so init has to run first. The
 * constants name fields of the result JSON that subclasses build.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.content.Context;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_net.LasfHttpClientImpl;
import com.lenovo.menu_assistant.base.lv_sogou.NlpParserUtil;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class AbsRuleAdapter {
    protected static final String FINAL_RESULT = "final_result"; // 结果存放字段名
    protected static final String RESULT_TYPE = "result_type"; // 云端规则类型对应接口/返回结果类型
    protected static final String RESULT_NAME = "result_name"; // 云端规则主题名称

    protected static final String RESP_STAT = "contentRespStat"; // 响应信息
    protected static final String RESULT_TYPE_TEXT = "text"; // 普通文字结果类型
    protected static final String RESULT_TYPE_WEB = "webview"; // 需要在webview展示的网页结果类型

    protected Context mContext;
    protected String mCachedResultStr;

    /**
     * Holds one IModule reference that starts as null. As an inner (non-static) class, each
     * instance is tied to an adapter instance.
     */
    protected class ModuleHolder {
        IModule mModule = null;
    }

    /**************自建规则相关********************/
    // 解析指定文本
    protected IModule parseModule(String text) {
        // Returning null means no module matched the text. LasfCloudAdapter also returns null when
        // parsing fails.
        return null;
    }

    /****************相关接口**********************/
    protected void init(Context context) {
        // Sets mContext, which asyncReportDomain reads on its worker thread; LasfCloudAdapter
        // calls this from its constructor.
        mContext = context;
    }

    public void unInit() {
    }

    public JSONObject requestNLU(String text) {
        return null;
    }

    public String parseWebViewUrl() {
        return null;
    }

    public HashMap parseCalendarResult(String jsonStr) throws Exception {
        // Unlike the other parse hooks, this has real behaviour: exceptions from NlpParserUtil
        // propagate to the caller.
        return NlpParserUtil.parseCalendarResult(jsonStr);
    }

    public HashMap parseMusicResult(String jsonStr) throws Exception {
        return null;
    }

    public JSONObject parseWeatherXML2JSonArray(String jsonStr) throws Exception {
        return null;
    }

    public JSONObject parseBaike2JsonObj(String jsonStr) throws Exception {
        return null;
    }

    public JSONObject parseRentCar2Json(String jsonStr) throws Exception {
        return null;
    }

    public JSONObject parseMusic2JsonObj(String jsonStr) throws Exception {
        return null;
    }

    public JSONObject parseTrip2JSon(String jsonStr) throws Exception {
        return null;
    }

    public HashMap parseStockResult(String jsonStr) throws Exception {
        return null;
    }

    public HashMap parseWebCardInfo(String jsonStr) {
        return null;
    }

    public JSONObject parseWeather(JSONObject object) {
        return null;
    }

    public String parseJoke(JSONObject obj) {
        return null;
    }

    public String getDataSource(){
        return null;
    }

    /**
     * Returns at once; the report runs on a new named thread, and its outcome is only logged,
     * never returned. Network errors, a non-JSON reply or a null reply all land in the catch and
     * are logged.
     */
    protected void asyncReportDomain(final String query, final String domain, final String src) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    LasfHttpClientImpl lasfApi = new LasfHttpClientImpl(mContext);
                    String resultStr = lasfApi.syncChat(query, domain, src);
                    JSONObject result = new JSONObject(resultStr);
                    String status = result.optString("status");
                    // A reply without "status" gives an empty string from optString, so it is
                    // logged as a failure.
                    if ("success".equals(status)) {
                        Log.d(this.getClass().getSimpleName(), "domain success");
                    } else {
                        Log.d(this.getClass().getSimpleName(), "domain failed");
                    }
                } catch (Exception e) {
                    Log.d(this.getClass().getSimpleName(), "domain exception.");
                }
            }
        }, "sync domain thread").start();
    }
}
