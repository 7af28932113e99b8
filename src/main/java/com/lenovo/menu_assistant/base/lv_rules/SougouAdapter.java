/*
 * Turns a query into a module by sending a GET to the engine URL and picking one entry of the
 * reply's final_result array. The entry's description is mapped to a rule type. The module made
 * for that type gets the raw reply, the query and the result's name as parameters, and a chat
 * module also gets its answer text. The weather, music and trip helpers hand off to NlpParserUtil,
 * and parseJoke reuses the same entry choice.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.app.Application;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_sogou.NlpParserUtil;
import com.lenovo.menu_assistant.base.lv_util.HttpUrlConnectionUtil;
import com.lenovo.menu_assistant.base.lv_util.LocaleLang;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rule adapter over the Sogou engine. Its replies carry a final_result array, read the way
 * NlpParserUtil reads it: the first entry with contentRespStat 0, else the last one.
 */
public class SougouAdapter extends AbsRuleAdapter {
    private static final String TAG = "SougouAdapter";
    private static final String DESCRIPTION = "description";

    /**
     * The engine's URL, the UTF-8 query is appended to it.
     */
    public static String getEngineUrl() {
        // The system property sogou.engine.url overrides the default, so a run can point the
        // adapter at another server without changing code.
        return System.getProperty("sogou.engine.url", "http://sogou-engine.example/nlu?query=");
    }

    public SougouAdapter(Application application) {
        init(application.getApplicationContext());
    }

    @Override
    public JSONObject requestNLU(String text) {
        try {
            // The query is URL-encoded as UTF-8 before it is appended. Any failure, an empty reply
            // or invalid JSON is logged where it throws and gives null, which parseModule treats
            // as no match.
            String reply = HttpUrlConnectionUtil.requestByGet(getEngineUrl() + URLEncoder.encode(text, "UTF-8"));
            if (!StringUtil.isEmpty(reply)) {
                return new JSONObject(reply);
            }
        } catch (Exception e) {
            Log.w(TAG, "catched:", e);
        }
        return null;
    }

    private static JSONObject chooseResult(JSONObject reply) {
        JSONArray finalResultArray = reply.optJSONArray(FINAL_RESULT);
        if (null == finalResultArray) {
            return null;
        }
        JSONObject finalResult = null;
        for (int i = 0; i < finalResultArray.length(); ++i) {
            finalResult = finalResultArray.optJSONObject(i);
            // optInt falls back to -1, so an entry without contentRespStat never counts as a
            // success. If no entry is 0, the loop ends holding the last entry, and an empty array
            // gives null.
            if (0 == finalResult.optInt(RESP_STAT, -1)) {
                break;
            }
        }
        return finalResult;
    }

    private static String resultText(JSONObject finalResult) {
        // This is a two-step lookup: the value under RESULT_NAME is used as the key of the text. A
        // name of answer, for example, reads the entry's answer field.
        return finalResult.optString(finalResult.optString(RESULT_NAME));
    }

    @Override
    protected IModule parseModule(String query) {
        JSONObject reply = requestNLU(query);
        JSONObject finalResult = reply == null ? null : chooseResult(reply);
        if (finalResult == null) {
            return null;
        }
        String ruleType = null;
        // Only the part of the description before the first "-" decides the type: "天气-天气" gives
        // 天气, which maps to weather. A description with none of the four prefixes becomes chat
        // only when RESULT_TYPE is the text type; otherwise ruleType stays null.
        String kind = finalResult.optString(DESCRIPTION).split("-")[0];
        if ("提醒".equals(kind)) {
            ruleType = "calendar";
        } else if ("音乐".equals(kind)) {
            ruleType = "music";
        } else if ("天气".equals(kind)) {
            ruleType = "weather";
        } else if ("出行".equals(kind)) {
            ruleType = "flight";
        } else if (RESULT_TYPE_TEXT.equals(finalResult.optString(RESULT_TYPE))) {
            ruleType = "chat";
        }
        IModule module = MODULES.generateModule(ruleType);
        if (module == null) {
            return null;
        }
        // Only chat gets the answer text here; every other type carries just the full reply in
        // dataObj.
        if ("chat".equals(ruleType)) {
            module.resetParm("answer", resultText(finalResult));
        }
        module.resetParm("dataObj", reply.toString());
        // rule_text and rule_raw both receive the unmodified query.
        module.resetParm("rule_text", query);
        module.resetParm("rule_raw", query);
        module.resetParm("rule_type", ruleType);
        module.resetParm("rule_name", finalResult.optString(RESULT_NAME));
        return module;
    }

    @Override
    public JSONObject parseWeather(JSONObject object) {
        try {
            return parseWeatherXML2JSonArray(object.toString());
        } catch (Exception e) {
            Log.w(TAG, "catched:", e);
        }
        return null;
    }

    @Override
    public JSONObject parseWeatherXML2JSonArray(String jsonStr) throws Exception {
        JSONObject result = NlpParserUtil.parseWeatherXML2JSonArray(jsonStr);
        if (result != null) {
            // datasrc is added only to a non-null result and carries the locale-dependent label
            // from getDataSource.
            result.put("datasrc", getDataSource());
        }
        return result;
    }

    @Override
    public HashMap parseMusicResult(String jsonStr) throws Exception {
        return NlpParserUtil.parseMusicResult(jsonStr);
    }

    @Override
    public JSONObject parseTrip2JSon(String jsonStr) throws Exception {
        return NlpParserUtil.parseTrip2JSon(jsonStr);
    }

    @Override
    public String parseJoke(JSONObject obj) {
        // Takes a whole reply object and applies the same entry choice and text lookup as
        // parseModule.
        JSONObject finalResult = chooseResult(obj);
        return finalResult == null ? null : resultText(finalResult);
    }

    @Override
    public String getDataSource() {
        // CHN and TWN each get their own label; any other locale falls through to the English one.
        switch (LocaleLang.getCurrLocale(mContext)) {
            case CHN:
                return "数据来自搜狗";
            case TWN:
                return "數據來自搜狗";
            default:
                return "Data from Sogou";
        }
    }
}
