/*
 * Sends a text query to a SpeechClient search and turns the JSON answer into either the raw JSON
 * object or an IModule for the assistant. Both requestNLU and parseModule start an asynchronous
 * search while holding the static lock_speech, then wait on it for up to
 * SETTING_NLU_PROC_TIMEOUT_IN_MS. The anonymous SearchListener stores the raw answer in
 * DataPersistence, maps its domain to a module type, builds the module into moduleHolder through
 * handleResult, and notifies the lock. The waiting caller reads the persisted string or
 * moduleHolder only after that wait. Weather answers are flattened by formatWeatherJsonString into
 * a city, tts, pm25 and a per-day array, which parseWeather and parseWeatherXML2JSonArray return
 * with a locale-dependent source label.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duersdk.message.SendMessageData;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.LocaleLang;
import com.lenovo.menu_assistant.base.lv_util.OSBuild;
import com.lenovo.menu_assistant.base.lv_util.SettingsConstant;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;
import com.mobvoi.speech.SearchListener;
import com.mobvoi.speech.SpeechClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rule adapter backed by SpeechClient text search; each instance keeps its own moduleHolder and
 * listener, but all instances share one static lock.
 */
public class WenwenAdapter extends AbsRuleAdapter {

    private final String TAG = "WenwenAdapter";
    private final String appKey = "YOUR_WENWEN_APP_KEY";

    /**
     * Key names read from the service's JSON answer; the DOMAIN_ values are matched against its
     * top-level domain field in getWenwenModuleType.
     */
    private final String JSON_CLIENTDATA = "clientData";
    private final String JSON_CLIENTACTION = "clientAction";
    private final String JSON_ACTION = "action";
    private final String JSON_LANGUAGEOUTPUT = "languageOutput";
    private final String JSON_DISPLAY_TEXT = "displayText";
    private final String JSON_DATA = "data";
    private final String JSON_PARAMS = "params";
    private final String JSON_QUERYDATE = "queryDate";
    private final String JSON_PM25 = "pm25";
    private final String JSON_LOCATION = "location";
    private final String JSON_PAGEDATA = "pageData";
    private final String JSON_TTS = "tts";
    private final String JSON_MINTEMP = "minTemp";
    private final String JSON_MAXTEMP = "maxTemp";
    private final String JSON_DATETIME = "dateTime";
    private final String JSON_WEEKDAY = "weekDay";
    private final String JSON_WINDDIR = "windDir";
    private final String JSON_WEATHER = "weather";
    private final String JSON_WEATHER_NIGHT = "weatherNight";
    private final String JSON_DOMAIN = "domain";
    private final String JSON_QUERYTIME = "queryTime";
    private final String JSON_QUERY = "query";
    private final String JSON_NAME = "name";
    private final String JSON_TO = "to";
    private final String JSON_FROM = "from";
    private final String JSON_CITY = "city";
    private final String DOMAIN_NAVIGATION = "public.navigation";
    private final String DOMAIN_STOCK = "public.stock";
    private final String DOMAIN_WEATHER = "public.weather";
    private final String DOMAIN_MULTI_QA = "multi_turn_qa";
    private final String DOMAIN_XIANXING = "public.xianxing";
    private final String DOMAIN_CONVERSION = "public.conversion";
    private final String DOMAIN_CURRENT_TIME = "public.current_time";
    private final String DOMAIN_CALCULATOR = "public.calculator"; //计算器
    /**
     * Static, so a notifyAll from any instance's listener wakes every thread waiting in requestNLU
     * or parseModule of every instance.
     */
    private static final Object lock_speech = new Object();
    /**
     * Carries the module between threads: the listener and handleResult write it, parseModule
     * clears it before a search, and callers read it after the wait.
     */
    private final ModuleHolder moduleHolder = new ModuleHolder();
    private Application mApplication;

    /**
     * Returns the raw JSON answer that onResult stored. It returns null for an empty query, for a
     * timeout or error that left the stored string empty, for text that is not valid JSON, and for
     * any throwable along the way.
     */
    @Override
    public JSONObject requestNLU(String query) {
        SendMessageData sendMessageData = new SendMessageData();
        sendMessageData.setQuery(query);
        sendMessageData.setQueryType("1");
        OSBuild.show(TAG, "requestNLU text : " + query);
        if (!StringUtil.isEmpty(query)) {
            try {
                // One send event is counted per non-empty query, before the search starts.
                AnalyticsTracker.getInstance().trackEvent("nlu", "wenwen-send", "", 0);
                // An answer stored before this search is dropped, so an error or a timeout does
                // not return it.
                DataPersistence.setStringData("WWOnlineRequestNLUResultwenwen", "");
                synchronized (lock_speech) {
                    // The search is asynchronous; onResult or onError delivers the answer and
                    // then notifies lock_speech, which it can take only once this waits.
                    speechClient.startTextSearch(query, mSearchListener);
                    OSBuild.show(TAG, "startTextSearch");
                    try {
                        OSBuild.show(TAG, "wenwen to wait nlu");
                        // Returns on the listener's notifyAll or after the timeout, and the stored
                        // value is read either way. An answer arriving after the timeout is not
                        // seen by this call, but it stays stored until the next request clears it.
                        lock_speech.wait(SettingsConstant.SETTING_NLU_PROC_TIMEOUT_IN_MS);
                        OSBuild.show(TAG, "wenwen wait is returned");
                    } catch (InterruptedException e) {
                        OSBuild.show(TAG, "wenwen wait is Interrupted");
                    }
                }
                OSBuild.show(TAG, "requestNLU parseModule: " + moduleHolder.mModule);
                String result = DataPersistence.getStringData("WWOnlineRequestNLUResultwenwen", "");
                OSBuild.show(TAG, "requestNLU : result : " + result);
                JSONObject resultJsonObj = null;
                // The stored string is parsed only when non-empty; a parse failure leaves
                // resultJsonObj null.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        resultJsonObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return resultJsonObj;
            } catch (Throwable e) {
                OSBuild.show(TAG, "============e==============" + e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the module for a mapped type from the raw answer s, assigning moduleHolder.mModule as
     * it goes and returning that field. An exception at any step is logged, and the field is
     * returned as it stands, which may be a freshly generated module without parameters. A branch
     * that judges the answer unusable sets the field to null.
     */
    private IModule handleResult(String moduleType, String s) {
        if (!StringUtil.isEmpty(moduleType)) {
            try {
                JSONObject resourceNluObj = new JSONObject(s);
                OSBuild.show(TAG, "===resourceNluObj===" + resourceNluObj);
                if (resourceNluObj == null) {
                    return moduleHolder.mModule;
                }
                String query = resourceNluObj.optString(JSON_QUERY);
                OSBuild.show(TAG, "===query===" + query);

                String ruleName = null;
                if (!StringUtil.isEmpty(moduleType)) {
                    // A new module of the given type replaces any earlier one before the
                    // type-specific parameters are set.
                    moduleHolder.mModule = MODULES.generateModule(moduleType);
                }
                if ("weather".equals(moduleType)) {
                    JSONObject resultJSONObj = formatWeatherJsonString(s);
                    String now_date = "";
                    String queryTime = resourceNluObj.optString(JSON_QUERYTIME);
                    Date date = new Date();
                    // queryTime is taken as epoch milliseconds and formatted as yyyy-MM-dd in the
                    // device's default time zone. A missing or non-numeric value throws here, and
                    // the catch returns the bare module.
                    date.setTime(Long.parseLong(queryTime));
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    now_date = sdf.format(date);
                    OSBuild.show(TAG, "===now_date===" + now_date);
                    // The city comes from the flattened answer and also becomes the rule name. The
                    // whole raw answer goes in as dataObj, and the query date goes in as both date
                    // and nowDate.
                    if (null != resultJSONObj && moduleHolder.mModule != null) {
                        moduleHolder.mModule.resetParm("date", now_date);
                        moduleHolder.mModule.resetParm("city", resultJSONObj.optString(JSON_CITY));
                        moduleHolder.mModule.resetParm("dataObj", s);
                        moduleHolder.mModule.resetParm("nowDate", now_date);
                        moduleHolder.mModule.isRecommended(false);
                        ruleName = resultJSONObj.optString(JSON_CITY);
                    }
                } else if ("map".equals(moduleType)) {
                    ruleName = "navigation";
                    String displayText = getDisplayTextFromLanguageOutput(s);
                    String action = getClientAction(s);
                    // The navigation answer is dropped when the display text contains 抱歉 or there
                    // is no client action. Otherwise the start and destination come from
                    // states.inform, with the start falling back to a fixed label.
                    if ((displayText != null && displayText.contains("抱歉")) || StringUtil.isEmpty(action)) {
                        moduleHolder.mModule = null;
                    } else {
                        //获取起点和终点
                        String from = getStatesInformByType(s, JSON_FROM);
                        if (StringUtil.isEmpty(from)) {
                            from = "我的位置";
                        }
                        moduleHolder.mModule.resetParm(JSON_FROM, from);
                        moduleHolder.mModule.resetParm(JSON_TO,getStatesInformByType(s, JSON_TO));
                    }

                } else if ("xianxing".equals(moduleType)) {
                    // A xianxing answer is kept only when clientData.data.params.tts is non-empty.
                    // It is then reported with rule_type chat and the tts text as answer.
                    String answer = getClientdataDataParamsTts(s);
                    if (!StringUtil.isEmpty(answer)) {
                        moduleType = "chat";
                        moduleHolder.mModule.resetParm("dataObj", s);
                        moduleHolder.mModule.resetParm("answer", answer);
                        moduleHolder.mModule.resetParm("rule_text", query);
                    } else {
                        moduleHolder.mModule = null;
                    }
                } else if ("conversion".equals(moduleType) || "current_time".equals(moduleType)) {
                    // Conversion and current-time answers follow the same rule, and current-time
                    // modules are also marked not recommended.
                    String answer = getClientdataDataParamsTts(s);
                    if (!StringUtil.isEmpty(answer)) {
                        if ("current_time".equals(moduleType)) {
                            moduleHolder.mModule.isRecommended(false);
                        }
                        moduleType = "chat";
                        moduleHolder.mModule.resetParm("dataObj", s);
                        moduleHolder.mModule.resetParm("answer", answer);
                        moduleHolder.mModule.resetParm("rule_text", query);
                    }else {
                        moduleHolder.mModule = null;
                    }
                }
                // Common parameters for any surviving module. rule_type is the possibly rewritten
                // moduleType, so xianxing, conversion and current-time answers report chat.
                // rule_name is the city for weather, navigation for map, and null for the other
                // branches.
                if (moduleHolder.mModule != null) {
                    moduleHolder.mModule.resetParm("rule_name", ruleName);
                    moduleHolder.mModule.resetParm("rule_text", query);
                    moduleHolder.mModule.resetParm("rule_raw", query);
                    moduleHolder.mModule.resetParm("rule_type", moduleType);
                }

            } catch (Exception e) {
                e.printStackTrace();
                OSBuild.show(TAG, "===e===" + e);
            }
        }
        return moduleHolder.mModule;
    }

    /**
     * Reads clientAction.action from the raw answer. It gives null if clientAction is absent or
     * the text is not JSON, and the empty string if clientAction has no action, since optString
     * defaults to empty.
     */
    private String getClientAction(String res_json) {
        String action = null;
        try {
            JSONObject res_obj = new JSONObject(res_json);
            if (res_obj != null) {
                JSONObject languageOutput_obj = res_obj.optJSONObject(JSON_CLIENTACTION);
                if (languageOutput_obj != null) {
                    action = languageOutput_obj.optString(JSON_ACTION);
                }
            }

        } catch (Exception e) {
            OSBuild.show(TAG, "getClientAction e : " + e);
        }
        return action;
    }

    /**
     * Same lookup for languageOutput.displayText, with the same null and empty-string outcomes.
     */
    private String getDisplayTextFromLanguageOutput(String res_json) {
        String displayText = null;
        try {
            JSONObject res_obj = new JSONObject(res_json);
            if (res_obj != null) {
                JSONObject languageOutput_obj = res_obj.optJSONObject(JSON_LANGUAGEOUTPUT);
                if (languageOutput_obj != null) {
                    displayText = languageOutput_obj.optString(JSON_DISPLAY_TEXT);
                }
            }

        } catch (Exception e) {
            OSBuild.show(TAG, "getDisplayTextFromLanguageOutput e : " + e);
        }
        return displayText;
    }


    /**
     * Walks clientData.data.params and returns its tts text, or null when clientData or data is
     * missing or the text is not JSON. If params itself is absent, optString is called on null,
     * the exception is caught, and null is returned.
     */
    private String getClientdataDataParamsTts(String res_json) {
        String answer = null;
        try {
            JSONObject res_obj = new JSONObject(res_json);
            if (res_obj != null) {
                JSONObject client_obj = res_obj.optJSONObject(JSON_CLIENTDATA);
                if (client_obj != null) {
                    JSONObject data_obj = client_obj.optJSONObject(JSON_DATA);
                    if (data_obj != null) {
                        JSONObject params_obj = data_obj.optJSONObject(JSON_PARAMS);

                        answer = params_obj.optString(JSON_TTS);
                    }


                }
            }

        } catch (Exception e) {
            OSBuild.show(TAG, "getXianXingAnswer e : " + e);
        }
        return answer;
    }

    /**
     * Reads states.inform.<type> and keeps the part before the first "::", so "a::b::c" gives "a";
     * a value without the separator is returned whole. Null when states or inform is missing, and
     * empty when the key is missing.
     */
    private String getStatesInformByType(String res_json, String type) {
        String result = null;
        try {
            JSONObject res_obj = new JSONObject(res_json);
            if (res_obj != null) {
                JSONObject states_obj = res_obj.optJSONObject("states");
                if (states_obj != null) {
                    JSONObject inform_obj = states_obj.optJSONObject("inform");
                    if (inform_obj != null) {
                        result = inform_obj.optString(type);
                        if (!StringUtil.isEmpty(result)) {
                            String[] results = result.split("::");
                            if (results != null && results.length >= 1)
                                result = results[0];

                        }
                    }
                }
            }
        } catch (Exception e) {
            OSBuild.show(TAG, "getPlaceByType e : " + e);
        }
        return result;
    }


    private SpeechClient speechClient;

    /**
     * Initialises the speech client at construction with the application context, so the adapter
     * can search as soon as it is built.
     */
    public WenwenAdapter(Application application) {
        OSBuild.show(TAG, "WenwenAdapter: ");
        mApplication = application;
        init(application.getApplicationContext());

    }

    /**
     * Serves both requestNLU and parseModule; onResult and onError each notify lock_speech so the
     * waiting caller resumes before the timeout.
     */
    private SearchListener mSearchListener = new SearchListener() {

        // Last non-empty module type seen by onResult, passed on to handleResult.
        private String ruleType = null;

        @Override
        public void onBeginSearch() {
            Log.d(TAG, "===onBeginSearch===");
        }

        @Override
        public void onResult(String s) {
            // The raw answer is stored first, so requestNLU can read it even when no module type
            // matches.
            DataPersistence.setStringData("WWOnlineRequestNLUResultwenwen", s);
            OSBuild.show(TAG, "===onResult=== s : " + s);
            final String moduleType = getWenwenModuleType(s);
            OSBuild.show(TAG, "===moduleType===" + moduleType);
            if (!StringUtil.isEmpty(moduleType)) {
                ruleType = moduleType;
                // handleResult already assigns the field; keeping its return value here also keeps
                // null for rejected answers.
                moduleHolder.mModule = handleResult(ruleType, s);
            } else {
                moduleHolder.mModule = null;
            }

            OSBuild.show(TAG, "===return moduleHolder.mModule===" + moduleHolder.mModule);
            synchronized (lock_speech) {
                lock_speech.notifyAll();
            }
        }

        @Override
        public void onError(int i) {
            OSBuild.show(TAG, "===onError=== i : " + i);
            // An error leaves no module, and requestNLU finds no stored answer.
            moduleHolder.mModule = null;
            synchronized (lock_speech) {
                lock_speech.notifyAll();
            }
        }


    };

    /**
     * Calls the base init first, then obtains the client and initialises it with the context and
     * appKey; speechClient stays null until this runs.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        OSBuild.show(TAG, "init: ");
        speechClient = SpeechClient.getInstance();
        speechClient.init(context, appKey);
        OSBuild.show(TAG, "init: speechClient");
    }

    /**
     * Drops the application reference and uninitialises the speech client before the base class is
     * torn down.
     */
    @Override
    public void unInit() {

        mApplication = null;
        speechClient.unInit();

        super.unInit();
    }

    /**
     * Same blocking pattern as requestNLU, but returns the module built by the listener instead of
     * raw JSON. After a timeout this is whatever a callback has left in the holder since the search
     * started, or null.
     */
    @Override
    protected IModule parseModule(String query) {
        OSBuild.show(TAG, "parseModule : " + query);
        OSBuild.show(TAG, "Thread : " + Thread.currentThread().getName());
        OSBuild.show(TAG, "speechClient : " + speechClient);
        OSBuild.show(TAG, "StringUtil.isEmpty(query) : " + StringUtil.isEmpty(query));
        if (!StringUtil.isEmpty(query)) {
            try {
                AnalyticsTracker.getInstance().trackEvent("nlu", "wenwen-send", "", 0);
                // The module of an earlier search is dropped, so a timeout yields null.
                moduleHolder.mModule = null;
                synchronized (lock_speech) {
                    speechClient.startTextSearch(query, mSearchListener);
                    OSBuild.show(TAG, "startTextSearch");
                    try {
                        OSBuild.show(TAG, "wenwen to wait nlu");
                        lock_speech.wait(SettingsConstant.SETTING_NLU_PROC_TIMEOUT_IN_MS);
                        OSBuild.show(TAG, "wenwen wait is returned");
                    } catch (InterruptedException e) {
                        OSBuild.show(TAG, "wenwen wait is Interrupted");
                    }
                }
                OSBuild.show(TAG, "parseModule: " + moduleHolder.mModule);
                return moduleHolder.mModule;
            } catch (Throwable e) {

                OSBuild.show(TAG, "============e==============" + e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps the top-level domain to one of five module types: map, weather, xianxing, conversion or
     * current_time. Any other domain, a missing domain, or text that is not JSON gives null, and
     * onResult then clears the module.
     */
    private String getWenwenModuleType(String result) {
        String moduleType = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result);
            String domain = jsonObject.optString(JSON_DOMAIN);
            if (DOMAIN_NAVIGATION.equals(domain)) {
                moduleType = "map";
            } else if (DOMAIN_WEATHER.equals(domain)) {
                moduleType = "weather";
            } else if (DOMAIN_XIANXING.equals(domain)){
                moduleType = "xianxing";
            } else if (DOMAIN_CONVERSION.equals(domain)) {
                moduleType = "conversion";
            } else if (DOMAIN_CURRENT_TIME.equals(domain)) {
                moduleType = "current_time";
            }
        } catch (Exception e) {
            OSBuild.show(TAG, "getDumiModuleType:" + e);
        }
        return moduleType;

    }

    /**
     * Flattens an already parsed answer through its string form and adds the datasrc label; the
     * result is null only when that string fails to parse.
     */
    @Override
    public JSONObject parseWeather(JSONObject jsonData) {
        JSONObject result = formatWeatherJsonString(jsonData.toString());
        if (result != null) {
            try {
                result.put("datasrc", getDataSource());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Takes a JSON string, flattens it and adds datasrc; a JSONException from put reaches the
     * caller, which the throws clause allows.
     */
    @Override
    public JSONObject parseWeatherXML2JSonArray(String json) throws Exception {
        OSBuild.show(TAG, "json : " + json);
        JSONObject result = formatWeatherJsonString(json);
        OSBuild.show(TAG, "result : " + result);
        if (result != null) {
            result.put("datasrc", getDataSource());
        }
        return result;
    }

    /**
     * Returns null only when json is not valid JSON; if clientData.data.params.queryDate is
     * missing, it returns an empty object. An exception partway, such as a missing pageData or a
     * day without weather, weatherNight or windDir, is caught and the keys put so far are
     * returned. So pm25, city and tts can be present without weatherarray.
     */
    private JSONObject formatWeatherJsonString(String json) {
        JSONObject resultObj = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            resultObj = new JSONObject();
            if (jsonObj != null) {
                JSONObject clientData = jsonObj.optJSONObject(JSON_CLIENTDATA);
                if (clientData != null) {
                    JSONObject dataObj = clientData.optJSONObject(JSON_DATA);
                    if (dataObj != null) {
                        JSONObject paramsObj = dataObj.optJSONObject(JSON_PARAMS);
                        if (paramsObj != null) {
                            JSONObject queryDate = paramsObj.optJSONObject(JSON_QUERYDATE);
                            if (queryDate != null) {

                                String pm25 = queryDate.optString(JSON_PM25);
                                // pm25 is copied as the original string only when it parses to a
                                // positive integer: "35" is kept, while "0" or a non-number is
                                // left out.
                                if (!StringUtil.isEmpty(pm25)) {
                                    try {
                                        int i_pm25 = Integer.parseInt(pm25);
                                        if (i_pm25 > 0) {
                                            resultObj.put("pm25", queryDate.optString(JSON_PM25));
                                        }
                                    } catch (Exception e) {
                                        OSBuild.show(TAG, "formatWeatherJsonString e : " + e);
                                    }

                                }

                                resultObj.put(JSON_CITY, queryDate.optString(JSON_LOCATION));
                                resultObj.put(JSON_TTS, paramsObj.optString(JSON_TTS));

                                JSONArray daysInfoArray = new JSONArray();
                                JSONObject dayInfoObj = null;
                                JSONArray daysInfos = paramsObj.optJSONArray(JSON_PAGEDATA);
                                JSONObject dayInfoReturn = null;
                                Calendar now = Calendar.getInstance();

                                // Uses pageData entries from index 1 through length-2, leaving out
                                // the first and last. With 7 entries, indices 1 to 5 become five
                                // items; with 2 or fewer entries, the array stays empty.
                                for (int i = 1; i < daysInfos.length() - 1; i++) {
                                    dayInfoReturn = daysInfos.optJSONObject(i);
                                    dayInfoObj = new JSONObject();
                                    dayInfoObj.put("low", dayInfoReturn.optString(JSON_MINTEMP));
                                    dayInfoObj.put("high", dayInfoReturn.optString(JSON_MAXTEMP));
                                    String dateTime = dayInfoReturn.optString(JSON_DATETIME);
                                    // dateTime is epoch milliseconds. The shared Calendar is reset
                                    // to each date so that days holds that date's day of the month
                                    // beside the yyyy-MM-dd string.
                                    Date date = new Date(Long.parseLong(dateTime));
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    String dateStr = sdf.format(date);
                                    dayInfoObj.put("date", dateStr);
                                    now.setTime(date);
                                    dayInfoObj.put("days", now.get(Calendar.DATE));
                                    dayInfoObj.put("week", dayInfoReturn.optString(JSON_WEEKDAY));
                                    // getString, unlike optString, throws when the key is missing,
                                    // which ends the loop through the outer catch before
                                    // weatherarray is put. description repeats the day weather.
                                    dayInfoObj.put("daydescription", dayInfoReturn.getString(JSON_WEATHER));
                                    dayInfoObj.put("nightdescription", dayInfoReturn.getString(JSON_WEATHER_NIGHT));
                                    dayInfoObj.put("description", dayInfoReturn.getString(JSON_WEATHER));

                                    dayInfoObj.put("wind", dayInfoReturn.getString(JSON_WINDDIR));

                                    daysInfoArray.put(dayInfoObj);
                                }
                                resultObj.put("weatherarray", daysInfoArray);
                            }
                        }
                    }

                }
            }

        } catch (Exception e) {
            OSBuild.show(TAG, "formatWeatherJsonString e : " + e);
        }
        return resultObj;
    }

    /**
     * The source label follows the current locale of mContext: simplified Chinese for CHN,
     * traditional for TWN, English for anything else.
     */
    @Override
    public String getDataSource() {
        LocaleLang.LangType type = LocaleLang.getCurrLocale(mContext);

        switch (type) {

            case CHN:
                return "数据来自问问";

            case TWN:
                return "數據來自問問";

            default:
                return "Data from Wenwen";

        }

    }
}
