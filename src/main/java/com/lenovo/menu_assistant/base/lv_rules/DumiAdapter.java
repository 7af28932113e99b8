/*
 * Turns user queries into module choices through the Duer SDK message engine and reshapes its JSON
 * replies into card data. requestNLU and parseModule each send a query, then block the calling
 * thread on their own static lock. messageListener, a send failure or a timeout ends that wait;
 * requestNLU then reads the reply back from DataPersistence, while parseModule reads moduleHolder.
 * getDumiModuleType ranks domain, intent and bot_id into one type, which handleResult and the
 * listener map to an IModule. The parse methods rebuild weather, music, baike, flight and rent-car
 * replies, the last also using the map web service and a location content provider.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.duersdk.DuerSDKFactory;
import com.baidu.duersdk.datas.DuerMessage;
import com.baidu.duersdk.message.IReceiveMessageListener;
import com.baidu.duersdk.message.ISendMessageFinishListener;
import com.baidu.duersdk.message.SendMessageData;
import com.baidu.location.BDLocation;
import com.baidu.speech.easr.DuerSDKInit;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.menu_assistant.base.bean.Pointer;
import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_sogou.NlpParserUtil;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.HttpUrlConnectionUtil;
import com.lenovo.menu_assistant.base.lv_util.LocaleLang;
import com.lenovo.menu_assistant.base.lv_util.LocationUtil;
import com.lenovo.menu_assistant.base.lv_util.OSBuild;
import com.lenovo.menu_assistant.base.lv_util.SettingsConstant;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locks, message ids, speech_message and the NLU flag are static, so every instance shares
 * them, while moduleHolder and locationUtil belong to a single adapter.
 */
public class DumiAdapter extends AbsRuleAdapter {

    private final static String TAG = "DumiAdapter";

    private static final String RESULT = "result";
    private static final String RESULT_UNKNOWN = "unknown";

    private static final String RESULT_BOT_ID = "bot_id";
    private static final String RESULT_VIEWS ="views";

    private static final String RESULT_BOT_RESTAURANT = "restaurant_bot";
    private static final String RESULT_BOT_O2O = "o2o_satisfy";
    private static final String RESULT_BOT_DUER_WEATHER = "duer_weather";
    private static final String RESULT_BOT_DUER_REMAIND = "remind";

    /**
     * The rent-car domain is matched and the rent-car type is returned using two constants with
     * the same text.
     */
    private static final String RESULT_NLU_DOMAIN_RENT_CAR = "rent_car";
    private static final String RESULT_RENT_CAR = "rent_car";
    private static final String RESULT_FLIGHT = "23";
    private static final String FLIGHT_START_POINT = "start_point";
    private static final String FLIGHT_START_TIME = "start_time";
    private static final String FLIGHT_END_POINT = "end_point";


    /**
     * Also used as the type for an unknown-domain reply whose query begins with 播放, see
     * handleResult.
     */
    private static final String RESULT_MUSIC = "audio.music";

    private static final String MUSIC_SINGER = "singer";
    private static final String MUSIC_SONG = "song";
    private static final String MUSIC_HMMSONG = "hmm_song";

    private static final String MUSIC_THEME = "theme";

    private static final String MUSIC_ALBUM = "album";
    private static final String MUSIC_MUSIC_THEME = "music_theme";

    private static final String MUSIC_TAG = "tag";
    private static final String MUSIC_UNIT = "unit";
    private static final String MUSIC_MUSIC_TYPE = "music_type";

    private static final String RESULT_KG = "kg";
    private static final String JSON_SPEECH = "speech";
    private static final String JSON_CONTENT = "content";

    private static final String INTENT_TIEM = "time";
    private static final String RESULT_TIME =  "time";
    private static final String RESULT_NLU = "nlu";

    private static final String RESULT_INTENT = "intent";
    private static final String RESULT_DOMAIN = "domain";

    private static final String RESULT_BAIKE = "baike";
    private static final String RESULT_UNIVERSAL_SEARCH = "universal_search";


    /**
     * Key names for the reply JSON; several repeat the text of the static constants above, so
     * either form reads the same key.
     */
    private final String JSON_RES = "json_res";
    private final String RAW_TEXT = "raw_text";
    private final String PARSED_TEXT = "parsed_text";
    private final String RESULTS = "results";

    private final String COMMANDLIST = "commandlist";
    private final String DOMAIN = "domain";
    private final String INTENT = "intent";
    private final String OBJECT = "object";
    private final String CMD = "cmd";
    private final String COMMANDCONTENT = "commandcontent";

    private final String JSON_RESULT = "result";
    private final String JSON_SE_QUERY = "se_query";
    private final String JSON_VIEWS = "views";
    private final String JSON_NLU = "nlu";
    private final String JSON_SLOTS = "slots";
    private final String JSON_RESOURCE = "resource";
    private final String JSON_DATA = "data";
    private final String JSON_CITY = "city";
    private final String JSON_TIME = "time";
    private final String JSON_PM25 = "pm25";
    private final String JSON_LOC_CITY = "loc_city";
    private final String JSON_WEATHER_INFO = "weather_info";
    private final String JSON_WEATHER = "weather";
    private final String JSON_TEMP = "temp";
    private final String JSON_WIND = "wind";

    /**
     * The host comes from the system property map.service.url when it is set, else the default.
     * Both request URLs end with an open parameter, so callers append an already encoded address
     * or plain coordinates.
     */
    private final String URL_TX_HOST = System.getProperty("map.service.url", "https://apis.map.qq.com");
    private final String URL_TX_REQUEST_LAT_LNG = URL_TX_HOST + "/ws/geocoder/v1/?key=YOUR_TX_MAP_KEY&address=";
    private final String URL_TX_TRANSLATE_LAT_LNG = URL_TX_HOST + "/ws/coord/v1/translate?type=2&key=YOUR_TX_MAP_KEY&locations=";

    /**
     * Compared case-insensitively with a spoken destination and with provider row names; HOME and
     * COMPANY are the class names getHomeOrCompanyAddress returns.
     */
    private final String[] HOME_ADDRESS_ARR = {"HOME", "住宅", "家"};
    private final String[] COMPANY_ADDRESS_ARR = {"WORK", "公司", "单位"};

    private final String HOME = "home";
    private final String COMPANY = "company";

    /**
     * lock_card ends the wait in requestNLU and lock_speech ends the wait in parseModule; each is
     * notified by messageListener or by the send-failure callback of its own request.
     */
    private static final Object lock_card = new Object();
    private static final Object lock_speech = new Object();

    private static String client_msg_id_card;

    /**
     * Set from the bubble data of parseModule's current send. messageListener sends a reply whose
     * client_msg_id equals it, ignoring case, to handleResult and lock_speech; every other reply
     * takes the card path.
     */
    private static String client_msg_id_speech;

    /**
     * The message parseModule waits for. Callbacks of an earlier send, one that gave up waiting,
     * are ignored, so its late reply or failure is not taken for the current query.
     */
    private static SendMessageData speech_message;

    /**
     * When true, parseModule never sends and instead maps the reply already stored under
     * BDOnlineEngineResultDumi.
     */
    private static boolean mRecogWithNlu = true;

    /**
     * The single result slot of this adapter. messageListener, both send callbacks and
     * handleResult write it, and parseModule reads it after its wait, so the last writer decides
     * the result.
     */
    private final ModuleHolder moduleHolder = new ModuleHolder() ;

    private Application mApplication;
    /**
     * Created in the rent-car branch of handleResult and read by parseRentCar2Json. Without such a
     * reply handled first, that method stops at its first address read and returns at most
     * isStartLocationIsCurrPos.
     */
    private LocationUtil locationUtil;
    /**
     * Static, so the setting changes parseModule for every adapter at once.
     */
    public static void setDmRecogFlag(boolean isDmRecog) {
        mRecogWithNlu = isDmRecog;
    }

    /**
     * Registered in init and shared by both request paths, which it tells apart by client_msg_id.
     */
    final IReceiveMessageListener messageListener = new IReceiveMessageListener() { // 百度返回语义结果监听类。

        String ruleType = null;

        // A reply with no se_query is dropped before any waiter is notified, and so is text that
        // isn't JSON, so the waiting call then runs until its timeout.
        public void messageReceive(String megSourceString) {
            Log.d(TAG, "messageReceive: " + megSourceString);
            JSONObject jsonObj = null;
            String client_msg_id = null;
            try {
                jsonObj = new JSONObject(megSourceString);
                client_msg_id = jsonObj.optString("client_msg_id");
                if (TextUtils.isEmpty(jsonObj.optString(JSON_SE_QUERY))) {
                    return;
                }
                AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-receive", "", 0);
                String dumiModuleType = getDumiModuleType(megSourceString);

                // Replies to parseModule's send are fully mapped by handleResult. The return keeps
                // them from also waking requestNLU or replacing the stored card reply.
                if (client_msg_id_speech != null && client_msg_id_speech.equalsIgnoreCase(client_msg_id)) {
                    moduleHolder.mModule = handleResult(null, megSourceString);
                    synchronized (lock_speech) {
                        lock_speech.notifyAll();
                    }
                    return;
                }

                try {
                    if (null != megSourceString) {
                        // Card path: only the module kind is chosen here, with no parameters set,
                        // because requestNLU's caller takes the reply itself from DataPersistence.
                        // Any type not listed clears mModule.
                        if (RESULT_BOT_DUER_WEATHER.equalsIgnoreCase(dumiModuleType)) {
                            // weather keeps the current module
                        } else if (RESULT_BAIKE.equalsIgnoreCase(dumiModuleType)) {
                            ruleType = "baike";
                            moduleHolder.mModule = MODULES.generateModule(ruleType);
                        }else if (RESULT_MUSIC.equalsIgnoreCase(dumiModuleType)){
                            ruleType = "music";
                            moduleHolder.mModule = MODULES.generateModule(ruleType);
                        }else if (RESULT_FLIGHT.equalsIgnoreCase(dumiModuleType)){
                            ruleType = "flight";
                            moduleHolder.mModule = MODULES.generateModule(ruleType);
                        }else if (RESULT_KG.equalsIgnoreCase(dumiModuleType)){
                            ruleType = "chat";
                            moduleHolder.mModule = MODULES.generateModule(ruleType);
                        }else {
                            moduleHolder.mModule = null;
                        }

                        // Stored before lock_card is notified, so requestNLU finds this reply once
                        // its wait returns.
                        DataPersistence.setStringData("BDOnlineRequestNLUResultDumi", megSourceString);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "catched:", e);
                }

                // Notified even when the branch above threw, so requestNLU stops waiting as soon
                // as any card reply with a query arrives.
                synchronized (lock_card) {
                    lock_card.notifyAll();
                }
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
        }
    };

    /**
     * Blocks the caller for at most SETTING_NLU_PROC_TIMEOUT_IN_MS. It returns the parsed reply,
     * or null when nothing was stored, the send failed or the stored text isn't JSON. Sends with
     * query type "1".
     */
    @Override
    public JSONObject requestNLU(String text) {
        SendMessageData sendMessageData = new SendMessageData();
        sendMessageData.setQuery(text);
        sendMessageData.setQueryType("1");

        Log.d(TAG, "requestNLU text : "+text);
        AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send", "", 0);
        // A reply stored before this request is dropped, so a send failure or a timeout does not
        // return it.
        DataPersistence.setStringData("BDOnlineRequestNLUResultDumi", "");

        // The send callback records the message id and, on failure, clears mModule and wakes
        // requestNLU early; after a successful send the wake-up is left to messageListener.
        DuerSDKFactory.getDuerSDK().getMessageEngine().sendMessage(sendMessageData, new ISendMessageFinishListener() {
            @Override
            public void messageSendStatus(ISendMessageFinishListener.MSG_SENDSTATUS msg_sendstatus, DuerMessage duerMessage, JSONObject jsonObject) {
                try {
                    JSONObject jsonObject_card = new JSONObject(duerMessage.getBubble_raw_data());

                    client_msg_id_card = jsonObject_card.getString("client_msg_id");

                    if (msg_sendstatus == ISendMessageFinishListener.MSG_SENDSTATUS.MSG_SENDFAILURE) {
                        AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send-status-faild", "", 0);
                        Log.d(TAG, "消息发送失败");
                        moduleHolder.mModule = null;
                        synchronized (lock_card) {
                            Log.d(TAG, "before notify: ");
                            lock_card.notifyAll();
                            Log.d(TAG, "after notify: ");
                        }
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send-status-success", "", 0);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "catched:", e);
                }
            }
        });

        // wait releases lock_card and returns on the first notifyAll, on timeout or on interrupt;
        // it is not in a loop, so any notify of lock_card ends it.
        synchronized (lock_card) {
            try {
                Log.d(TAG, "to wait nlu");
                lock_card.wait(SettingsConstant.SETTING_NLU_PROC_TIMEOUT_IN_MS);
                Log.d(TAG, "wait is returned");
            } catch (InterruptedException e) {
                Log.d(TAG, "wait is Interrupted");
            }
        }

        // The key is read however the wait ended. On timeout this returns the last reply stored
        // under it since this request was sent; an empty value yields null.
        String result = DataPersistence.getStringData("BDOnlineRequestNLUResultDumi", "");
        JSONObject resultJsonObj = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                resultJsonObj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultJsonObj;
    }

    /**
     * mApplication is set before init runs, because init passes it to DuerSDKInit.Init.
     */
    public DumiAdapter(Application application) {
        Log.d(TAG, "DumiAdapter: ");
        mApplication = application;
        init(application.getApplicationContext());

    }

    /**
     * Initialises the SDK before registering messageListener, so replies to sends made after
     * construction reach this listener.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        Log.d(TAG, "init: ");
        DuerSDKInit.Init(mApplication);

        DuerSDKFactory.getDuerSDK().getMessageEngine().setReceiveMessageListener(messageListener);
        Log.d(TAG, "init: messageListener");
    }

    /**
     * After this mApplication is null. The rent-car branch of handleResult reads it on its
     * location thread, so it needs an adapter that has not been uninitialised.
     */
    @Override
    public void unInit() {
        mApplication = null;
        super.unInit();
    }


    /**
     * Works in two modes. With mRecogWithNlu set, it maps an already stored engine reply at once.
     * Otherwise it sends the query and blocks like requestNLU, but on lock_speech, then returns
     * moduleHolder.mModule. An empty or null query returns null without sending.
     */
    @Override
    protected IModule parseModule(String query) {
        Log.i(TAG, "strResult = " + query);
        if(mRecogWithNlu){
            String stringData = DataPersistence.getStringData("BDOnlineEngineResultDumi","");
            // handleResult returns null for stored text that fails to parse as JSON.
            return handleResult(query,stringData);
        }

        if (!TextUtils.isEmpty(query)) {

            SendMessageData sendMessageData = new SendMessageData();
            sendMessageData.setQuery(query);
            // The second setQueryType replaces the first, so this send goes out with type "0".
            sendMessageData.setQueryType("1");
            sendMessageData.setQueryType("0");

            AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send", "", 0);
            // The module of an earlier query is dropped, so a reply that is not in time yields null.
            moduleHolder.mModule = null;
            speech_message = sendMessageData;
            DuerSDKFactory.getDuerSDK().getMessageEngine().sendMessage(sendMessageData, new ISendMessageFinishListener() {
                @Override
                public void messageSendStatus(ISendMessageFinishListener.MSG_SENDSTATUS msg_sendstatus, DuerMessage duerMessage, JSONObject jsonObject) {
                    Log.d(TAG, "messageSendStatus:" + msg_sendstatus + " errorJson:" + jsonObject);
                    // The check compares references, so only this exact SendMessageData object
                    // passes, and older callbacks return before they can replace
                    // client_msg_id_speech.
                    if (speech_message != sendMessageData) return;
                    try {
                        JSONObject jsonObject_speech = new JSONObject(duerMessage.getBubble_raw_data());

                        // messageListener sends a reply to handleResult only once this id is set.
                        client_msg_id_speech = jsonObject_speech.getString("client_msg_id");

                        if (msg_sendstatus == ISendMessageFinishListener.MSG_SENDSTATUS.MSG_SENDFAILURE) {
                            AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send-status-faild", "", 0);
                            Log.d(TAG, "消息发送失败");
                            moduleHolder.mModule = null;
                            synchronized (lock_speech) {
                                lock_speech.notifyAll();
                            }
                        } else {
                            AnalyticsTracker.getInstance().trackEvent("nlu", "dumi-send-status-success", "", 0);

                        }
                    } catch (Exception e) {
                        Log.w(TAG, "catched:", e);
                    }
                }
            });

            synchronized (lock_speech) {
                try {
                    Log.d(TAG, "to wait nlu");
                    // Same 10-second bound as requestNLU. On timeout the result is whatever
                    // mModule holds at that moment, null unless a reply came in since the send.
                    lock_speech.wait(SettingsConstant.SETTING_NLU_PROC_TIMEOUT_IN_MS);
                    Log.d(TAG, "wait is returned");
                } catch (InterruptedException e) {
                    Log.d(TAG, "wait is Interrupted");
                }
            }
            Log.d(TAG, "parseModule: "+moduleHolder.mModule);
            return moduleHolder.mModule;
        } else {
            Log.d(TAG, " 消息不能为空 ");
        }
        return null;
    }

    /**
     * Maps one reply to a configured module and stores it in moduleHolder as well as returning it.
     * A null reply returns the current module unchanged. Any exception, such as a missing result,
     * nlu or slots object in the chosen branch, sets it to null. Called from messageListener with
     * a null query, so rule_text and rule_raw are then null.
     */
    private IModule handleResult(String query,
                                 String dumiNLU) {
        String ruleType = null;
        try {
            if(dumiNLU != null){
                Log.d(TAG, "handleResult dumi nlu: ");
                OSBuild.show(TAG,dumiNLU);
            } else {
                return moduleHolder.mModule;
            }

            JSONObject jsonObject = new JSONObject(dumiNLU);
            JSONObject result = jsonObject.optJSONObject(RESULT);

            String now_date = null;
            // The reply's top-level time is read as seconds and formatted in the default time
            // zone. For example, "86400" becomes 86,400,000 ms, which is "1970-01-02" in UTC. A
            // value that is not a number is ignored, and now_date keeps the raw text.
            try {
                now_date = jsonObject.optString(JSON_TIME);
                if (!TextUtils.isEmpty(now_date)) {
                    Date d1 = new Date();
                    d1.setTime(Long.parseLong(now_date) * 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    now_date = sdf.format(d1);
                    Log.d(TAG, "=====now_time=====" + now_date);
                }
            } catch (Exception e) {

            }

            String dumiModuleType = getDumiModuleType(dumiNLU);

            // Applies only when getDumiModuleType matched nothing before the unknown check.
            if(RESULT_UNKNOWN.equals(dumiModuleType)&& (query!=null&&query.startsWith("播放"))){
                dumiModuleType = RESULT_MUSIC;
            }

            Log.d(TAG, "dumi Module Type: " + dumiModuleType);

            // A food module is made only when resource.data.entity_location has at least one
            // entry; otherwise the result is null.
            if (RESULT_BOT_RESTAURANT.equalsIgnoreCase(dumiModuleType)) {
                //模块为美食
                JSONObject resource = result.optJSONObject("resource");

                JSONObject data = resource.optJSONObject("data");

                JSONArray entityLocation = data.optJSONArray("entity_location");
                if (entityLocation != null && entityLocation.length() > 0) {
                    ruleType = "food";
                    moduleHolder.mModule = MODULES.generateModule(ruleType);
                    moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                } else {
                    moduleHolder.mModule = null;
                }

            } else if (RESULT_BOT_DUER_WEATHER.equalsIgnoreCase(dumiModuleType)) {
                // city must be present in resource.data and time in the slots, because getString
                // throws and ends in the null result. Only the text before the first comma of time
                // becomes date, so "A,B" gives "A".
                ruleType = "weather";
                JSONObject jsonData = new JSONObject(dumiNLU);
                JSONObject resultJsonObj = jsonData.optJSONObject("result");
                JSONObject nluJsonObj = resultJsonObj.optJSONObject(JSON_NLU);
                JSONObject slotsJsonObj = nluJsonObj.optJSONObject(JSON_SLOTS);
                JSONObject resourceJsonObj = resultJsonObj.optJSONObject(JSON_RESOURCE);
                JSONObject dataJsonObj = resourceJsonObj.optJSONObject(JSON_DATA);
                String city = dataJsonObj.getString(JSON_CITY);
                String time = slotsJsonObj.getString(JSON_TIME);
                String[] times = time.split(",");

                moduleHolder.mModule = MODULES.generateModule(ruleType);
                moduleHolder.mModule.resetParm("date", times[0]);
                moduleHolder.mModule.resetParm("city", city);
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                moduleHolder.mModule.resetParm("nowDate", now_date);
                // When OSBuild.isZUIROM() is false, the weather module is marked not recommended.
                if (moduleHolder.mModule != null && !OSBuild.isZUIROM()) {
                    moduleHolder.mModule.isRecommended(false);
                }
                if (moduleHolder.mModule != null) {
                    moduleHolder.mModule.resetParm("rule_text", query);
                    moduleHolder.mModule.resetParm("rule_raw", query);
                    moduleHolder.mModule.resetParm("rule_type", ruleType);
                    moduleHolder.mModule.resetParm("rule_name", city);
                }

            } else if (RESULT_BAIKE.equalsIgnoreCase(dumiModuleType)) {
                ruleType = "baike";
                moduleHolder.mModule = MODULES.generateModule(ruleType);
                moduleHolder.mModule.resetParm("rule_raw", query);
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);
            } else if (RESULT_BOT_DUER_REMAIND.equalsIgnoreCase(dumiModuleType)) {
                // remind_type clock, in any case, chooses the alarm module; any other or missing
                // value chooses calendar. A status containing ask, or a calendar query containing
                // 周末, marks the module not recommended.
                JSONObject jO = new JSONObject(dumiNLU);
                JSONObject rs = jO.optJSONObject("result");
                JSONObject nlu = rs.optJSONObject("nlu");
                JSONObject slots = nlu.optJSONObject("slots");
                String remindType = slots.optString("remind_type");
                String status = slots.optString("status");
                if (!StringUtil.isEmpty(remindType) &&
                        remindType.equalsIgnoreCase("clock")) {
                    ruleType = "alarm";
                } else {
                    ruleType = "calendar";
                }

                moduleHolder.mModule = MODULES.generateModule(ruleType);
                if (!StringUtil.isEmpty(status) && status.contains("ask")) {
                    moduleHolder.mModule.isRecommended(false);
                }
                if (null != query && query.contains("周末") && ruleType.equals("calendar")) {
                    moduleHolder.mModule.isRecommended(false);
                }
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);

            } else if (RESULT_RENT_CAR.equalsIgnoreCase(dumiModuleType)) {
                Log.d(TAG, "module rent");

                // A helper thread with its own Looper starts location updates and notifies obj on
                // a fix. This thread waits at most 2000 ms for that, then carries on whether or
                // not a fix arrived.
                final Object obj = new Object();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        LocationUtil.setOnReceiveLoactionListener(new LocationUtil.OnReceiveLocationListener() {
                            @Override
                            public void onReceiveLocationMethod(BDLocation bdLocation) {
                                synchronized (obj) {
                                    obj.notify();
                                }
                            }
                        });
                        LocationUtil.initLocation(mApplication.getApplicationContext());
                        Looper.loop();
                    }
                }).start();

                try {
                    synchronized (obj) {
                        obj.wait(2000);
                    }
                } catch (Exception mE) {
                    Log.d(TAG, "init location : " + mE);
                }

                // Replaced on every rent-car reply; parseRentCar2Json reads the address, name and
                // city from this object.
                locationUtil = new LocationUtil();

                ruleType = "rent_car";
                moduleHolder.mModule = MODULES.generateModule(ruleType);
                moduleHolder.mModule.resetParm("rule_raw", query);
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                Log.d(TAG, "module rent car isRecommendedRentCar : " + isRecommendedRentCar(dumiNLU));
                // Recommended exactly when isRecommendedRentCar finds the fixed phrase or a
                // destination.
                if (!isRecommendedRentCar(dumiNLU)) {
                    moduleHolder.mModule.isRecommended(false);
                } else {
                    moduleHolder.mModule.isRecommended(true);
                }

            } else if(RESULT_MUSIC.equalsIgnoreCase(dumiModuleType)){
                Log.d(TAG, "module music");
                ruleType = "music";
                moduleHolder.mModule = MODULES.generateModule(ruleType);
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                moduleHolder.mModule.resetParm("rule_text", query);
                moduleHolder.mModule.resetParm("rule_raw", query);
                moduleHolder.mModule.resetParm("rule_type", ruleType);
            } else if(RESULT_FLIGHT.equalsIgnoreCase(dumiModuleType)){
                Log.d(TAG, "module filght");
                ruleType = "flight";
                moduleHolder.mModule = MODULES.generateModule(ruleType);
                moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                moduleHolder.mModule.resetParm("rule_text", query);
            }else if(RESULT_KG.equalsIgnoreCase(dumiModuleType)){
                Log.d(TAG, "module chat kg");
                String answer = getResultSpeechContent(dumiNLU);
                if(!StringUtil.isEmpty(answer)){
                    ruleType = "chat";
                    moduleHolder.mModule = MODULES.generateModule(ruleType);
                    moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                    moduleHolder.mModule.resetParm("answer",answer);
                    moduleHolder.mModule.resetParm("rule_text",query);
                }else{
                    moduleHolder.mModule = null;
                }
            }else if(RESULT_TIME.equals(dumiModuleType)){
                Log.d(TAG, "module chat time");
                String answer = getResultSpeechContent(dumiNLU);
                if(!StringUtil.isEmpty(answer)){
                    ruleType = "chat";
                    moduleHolder.mModule = MODULES.generateModule(ruleType);
                    moduleHolder.mModule.resetParm("dataObj", dumiNLU);
                    moduleHolder.mModule.resetParm("answer",answer);
                    moduleHolder.mModule.resetParm("rule_text",query);
                    moduleHolder.mModule.isRecommended(true);
                }else{
                    moduleHolder.mModule = null;
                }
            }else {
                // Types with no branch here clear the module, including null and unknown without
                // 播放.
                moduleHolder.mModule = null;
            }


        } catch (Exception e) {
            Log.w(TAG, "catched:", e);
            moduleHolder.mModule = null;
        }

        return moduleHolder.mModule;
    }

    @Override
    public HashMap parseCalendarResult(String json) throws Exception {
        return NlpParserUtil.parseCalendarResultFormDumi(json);
    }

    /**
     * Returns result.speech.content. It returns an empty string when that is missing, unparsable
     * or contains 找到以下内容, so a reply of that form gives no chat answer.
     */
    private String getResultSpeechContent(String jsonStr){
        String result = "";
        try{
            JSONObject jsonData = new JSONObject(jsonStr);
            JSONObject resultJsonObj = jsonData.optJSONObject(JSON_RESULT);
            if(resultJsonObj != null){
                JSONObject speechJsonObj = resultJsonObj.optJSONObject(JSON_SPEECH);
                if(speechJsonObj != null){
                    String content = speechJsonObj.optString(JSON_CONTENT);
                    if(!StringUtil.isEmpty(content)
                            && !content.contains("找到以下内容")){
                        result = content;
                    }
                }
            }
        }catch (Exception e){
            Log.d(TAG, "getKgAnswer e : "+e);
        }
        return result;
    }

    @Override
    public JSONObject parseTrip2JSon(String json) throws Exception {
        JSONObject resultJSONObj = null;
        try {
            JSONObject jsonData = new JSONObject(json);
            JSONObject resultJsonObj = jsonData.optJSONObject(RESULT);
            JSONObject nluJsonObj = resultJsonObj.optJSONObject(JSON_NLU);
            JSONObject slotsJsonObj = nluJsonObj.optJSONObject(JSON_SLOTS);
            JSONArray viewsArray = resultJsonObj.getJSONArray(RESULT_VIEWS);

            String start_point = slotsJsonObj.optString(FLIGHT_START_POINT);
            String start_time = slotsJsonObj.optString(FLIGHT_START_TIME);
            String end_point = slotsJsonObj.optString(FLIGHT_END_POINT);

            String url = "";

            if (viewsArray != null) {
                // Index 1 is fixed, so the url always comes from the second view. With fewer than
                // two views the url stays empty.
                JSONObject viewObj = viewsArray.optJSONObject(1);
                if (viewObj != null) {
                    JSONArray listArray = viewObj.optJSONArray("list");
                    Log.d(TAG, "listObj : " + listArray);
                    if (listArray != null) {
                        JSONObject temp = listArray.optJSONObject(0);
                        url = temp.optString("url");
                    }
                }
            }
            resultJSONObj = new JSONObject();
            resultJSONObj.put(FLIGHT_START_POINT,start_point);
            resultJSONObj.put(FLIGHT_START_TIME,start_time);
            resultJSONObj.put(FLIGHT_END_POINT,end_point);
            resultJSONObj.put("url",url);

        }catch (Exception e){

        }
        return resultJSONObj;
    }

    @Override
    public JSONObject parseMusic2JsonObj(String json) throws Exception {
        JSONObject jsonData = new JSONObject(json);
        JSONObject resultJsonObj = jsonData.optJSONObject(RESULT);
        JSONObject nluJsonObj = resultJsonObj.optJSONObject(JSON_NLU);
        JSONObject slotsJsonObj = nluJsonObj.optJSONObject(JSON_SLOTS);

        JSONObject resultJSONObj = new JSONObject();

        if(slotsJsonObj != null&&slotsJsonObj.length()>0){
            String singer = slotsJsonObj.optString(MUSIC_SINGER);
            String song = slotsJsonObj.optString(MUSIC_SONG);
            String music_type = slotsJsonObj.optString(MUSIC_MUSIC_TYPE);
            String unit = slotsJsonObj.optString(MUSIC_UNIT);

            String theme = slotsJsonObj.optString(MUSIC_THEME);

            String album = slotsJsonObj.optString(MUSIC_ALBUM);
            String music_theme = slotsJsonObj.optString(MUSIC_MUSIC_THEME);
            // For an album request, theme moves into album when album is empty and is cleared
            // either way; theme "X" with no album gives album "X" and theme "".
            if("专辑".equals(music_theme)){
                if(StringUtil.isEmpty(album)){
                    album = theme;
                    theme = "";
                }else{
                    theme = "";
                }
            }

            // hmm_song becomes the song only when song is empty, the query contains it literally
            // and the request is not for an album.
            if(StringUtil.isEmpty(song)){
                String hmm_song = slotsJsonObj.optString(MUSIC_HMMSONG);
                String query = jsonData.optString(JSON_SE_QUERY);
                if(!StringUtil.isEmpty(hmm_song) && !StringUtil.isEmpty(query)
                        && query.contains(hmm_song)
                        && !"专辑".equals(music_theme)){
                    song = hmm_song;
                }
            }

            String tag = slotsJsonObj.optString(MUSIC_TAG);

            resultJSONObj.put(MUSIC_SINGER, singer);
            resultJSONObj.put(MUSIC_SONG, song);
            resultJSONObj.put(MUSIC_MUSIC_TYPE, music_type);
            resultJSONObj.put(MUSIC_UNIT, unit);

            resultJSONObj.put(MUSIC_THEME, theme);
            resultJSONObj.put(MUSIC_ALBUM, album);

            resultJSONObj.put(MUSIC_TAG, tag);
        }else{
            //特殊处理相关的slots不存在的情况
            String tag = "";

            String query = jsonData.optString(JSON_SE_QUERY);
            // Without slots, the tag is the query minus its first two characters and minus a
            // trailing "的歌曲"/"的音乐" or "歌曲"/"音乐". E.g. "播放经典老歌的歌曲" has 9 characters, giving
            // substring(2, 6) = "经典老歌". Where the two overlap, as in "听歌曲", the tag is empty.
            if(!StringUtil.isEmpty(query)){
                if(query.endsWith("的歌曲") || query.endsWith("的音乐")){
                    tag = query.substring(2, Math.max(2, query.length() - 3));
                }else if(query.endsWith("歌曲") || query.endsWith("音乐")){
                    tag = query.substring(2, Math.max(2, query.length() - 2));
                }else{
                    tag = query.substring(2);
                }
            }
            resultJSONObj.put(MUSIC_TAG, tag);
        }
        return resultJSONObj;
    }

    /**
     * Returns the first match in a fixed order: a baike intent in universal_search wins over
     * everything, and a duer_weather domain wins over remind. bot_id is read with getString, so a
     * reply without it, or without result or nlu, yields null. The flight, unknown, kg and time
     * checks are case-sensitive; the others ignore case.
     */
    private String getDumiModuleType(String jsonStr) {
        String moduleType = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
            JSONObject result = jsonObject.optJSONObject(RESULT);
            String botID = result.getString(RESULT_BOT_ID);

            JSONObject nluObj = result.optJSONObject(RESULT_NLU);

            String intent = nluObj.optString(RESULT_INTENT);
            String domain = nluObj.optString(RESULT_DOMAIN);

            if (RESULT_BAIKE.equalsIgnoreCase(intent) && RESULT_UNIVERSAL_SEARCH.equalsIgnoreCase(domain)) {
                moduleType = RESULT_BAIKE;
            } else if (RESULT_BOT_DUER_WEATHER.equalsIgnoreCase(domain)) {
                moduleType = RESULT_BOT_DUER_WEATHER;
            } else if (RESULT_BOT_DUER_REMAIND.equalsIgnoreCase(intent) && RESULT_BOT_DUER_REMAIND.equalsIgnoreCase(domain)) {
                moduleType = RESULT_BOT_DUER_REMAIND;
            } else if (RESULT_NLU_DOMAIN_RENT_CAR.equalsIgnoreCase(domain)){
                moduleType = RESULT_RENT_CAR;
            } else if (RESULT_BOT_RESTAURANT.equalsIgnoreCase(botID) && RESULT_BOT_RESTAURANT.equalsIgnoreCase(domain)) {
                moduleType = RESULT_BOT_RESTAURANT;
            } else if (RESULT_MUSIC.equalsIgnoreCase(domain)){
                moduleType = RESULT_MUSIC;
            } else if (RESULT_FLIGHT.equals(domain)){
                moduleType = RESULT_FLIGHT;
            } else if (RESULT_UNKNOWN.equals(domain)){
                moduleType = RESULT_UNKNOWN;
            } else if (RESULT_KG.equals(intent)){
                moduleType = RESULT_KG;
            } else if (RESULT_TIME.equals(intent)){
                moduleType = RESULT_TIME;
            }

        } catch (Exception e) {
            Log.d(TAG, "getDumiModuleType:" + e);
        }
        return moduleType;
    }

    /**
     * True for the exact query 我要打车, which carries no destination, or for any non-empty end_point
     * slot. False for a missing nlu or slots and for text that fails to parse.
     */
    private boolean isRecommendedRentCar(String jsonStr) {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(jsonStr);
            if ("我要打车".equals(jsonData.optString("se_query"))) {
                //直接说 "我要打车" ,终点地址为空
                return true;
            }
            JSONObject resultObj = jsonData.optJSONObject(JSON_RESULT);
            JSONObject nluObject = resultObj.optJSONObject(JSON_NLU);
            if (nluObject == null) {
                return false;
            }
            JSONObject slotsObject = nluObject.optJSONObject(JSON_SLOTS);
            if (slotsObject == null) {
                return false;
            }

            String end_pointer = slotsObject.optString("end_point");
            if (!TextUtils.isEmpty(end_pointer)) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public JSONObject parseWeather(JSONObject jsonData) {
        JSONObject result = formatWeatherJsonString(jsonData.toString());
        if(result != null){
            try {
                result.put("datasrc", getDataSource());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public JSONObject parseWeatherXML2JSonArray(String json) throws Exception {
        // Same result as parseWeather, built from the raw reply text instead of a JSONObject.
        JSONObject result = formatWeatherJsonString(json);
        if(result != null){
            result.put("datasrc", getDataSource());
        }
        return result;
    }

    @Override
    public JSONObject parseBaike2JsonObj(String json) throws Exception {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            JSONObject jsonData = new JSONObject(json);
            JSONObject resultObj = jsonData.optJSONObject(RESULT);
            JSONArray viewsJsonArray = resultObj.optJSONArray(JSON_VIEWS);
            if (viewsJsonArray.length() >= 1) {
                JSONObject listObj = viewsJsonArray.optJSONObject(0);
                JSONArray listArray = listObj.optJSONArray("list");
                if (listArray != null && listArray.length() > 0) {
                    if (listArray.length() >= 1) {
                        JSONObject targetObj = listArray.getJSONObject(0);
                        jsonObj.put("title", targetObj.optString("title"));
                        jsonObj.put("summary", targetObj.optString("summary"));
                        jsonObj.put("url", targetObj.optString("url"));
                        jsonObj.put("image", targetObj.optString("image"));
                    }
                } else {
                    JSONObject resourceObj = resultObj.optJSONObject(JSON_RESOURCE);
                    JSONObject dataObj = resourceObj.optJSONObject(JSON_DATA);
                    jsonObj.put("title",dataObj.optString("title"));
                    jsonObj.put("url",dataObj.optString("url"));
                    jsonObj.put("image",dataObj.optString("image"));
                    jsonObj.put("summary",listObj.optString("content"));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseBaike2JsonObj:" + e);
        }
        return jsonObj;
    }

    @Override
    public JSONObject parseRentCar2Json(String json) throws Exception {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            JSONObject jsonData = new JSONObject(json);
            Log.d(TAG, "===jsonData ===" + jsonData);
            JSONObject resultObj = jsonData.optJSONObject(JSON_RESULT);
            JSONObject nluObject = resultObj.optJSONObject(JSON_NLU);
            JSONObject slotsObject = nluObject.optJSONObject(JSON_SLOTS);

            slotsObject.optString("start_point");

            jsonObj.put("isStartLocationIsCurrPos", true);

            if (!TextUtils.isEmpty(locationUtil.getAddress()))
                jsonObj.put("start_address", locationUtil.getAddress());

            if (!TextUtils.isEmpty(locationUtil.getAddressName()))
                jsonObj.put("start_name", locationUtil.getAddressName());

            // The start point is geocoded from city plus address, URL-encoded as UTF-8; no
            // coordinates are added when the reply has no lat or lng.
            if (!TextUtils.isEmpty(locationUtil.getAddress())) {
                String url = URL_TX_REQUEST_LAT_LNG + URLEncoder.encode(locationUtil.getCity() + locationUtil.getAddress(), "UTF-8");
                String jsonResult = HttpUrlConnectionUtil.requestByGet(url);
                Log.d(TAG, "jsonResult start : " + jsonResult);
                Pointer pointer = parseTXGeocorderJson2Pointer(jsonResult);
                if (pointer != null) {
                    jsonObj.put("start_latitude", pointer.getLat());
                    jsonObj.put("start_longitude", pointer.getLng());
                }
            }

            String end_pointer = slotsObject.optString("end_point");
            Log.d(TAG, "end_pointer : " + end_pointer);
            Log.d(TAG, "locationUtil.getCity() : " + locationUtil.getCity());
            jsonObj.put("end_address", end_pointer);
            jsonObj.put("end_name", end_pointer);

            boolean isInMotoDatabase = false;

            // home or company when the spoken destination is one of the listed words, else null;
            // provider rows are matched against this class.
            String address = getHomeOrCompanyAddress(end_pointer);
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://com.motorola.context.internal/location");
                ContentResolver resolver = mContext.getContentResolver();
                cursor = resolver.query(uri, new String[]{"address", "latitude", "longitude", "name"}, null, null, null);
                if (cursor != null) {
                    // With org.json, put(name, null) removes the key. The end fields are therefore
                    // dropped until a provider row matches, or put back as recognised when none does.
                    jsonObj.put("end_address", null);
                    jsonObj.put("end_name", null);
                    jsonObj.put("end_latitude", null);
                    jsonObj.put("end_longitude", null);
                    // A row matches when the destination word and the row name fall in the same
                    // home or company list, or when the row name equals the destination exactly;
                    // only the first match is used.
                    while (cursor.moveToNext()) {
                        String address_str = cursor.getString(cursor.getColumnIndex("address"));
                        String latitude = cursor.getFloat(cursor.getColumnIndex("latitude")) + "";
                        String longitude = cursor.getFloat(cursor.getColumnIndex("longitude")) + "";
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        Log.d(TAG, "query : " + address_str + "  " + latitude + "  " + longitude+" "+name);
                        if ((address != null && address.equals(HOME) && (name!=null&&isBelongToHome(name))) || (address != null && address.equals(COMPANY) && (name!=null&&isBelongToCompany(name))) || ((name!=null&&name.equals(end_pointer)))) {
                            isInMotoDatabase = true;
                            // Provider coordinates go through the translate endpoint; if that
                            // reply has no locations entry, the raw float values are stored as
                            // text.
                            String url = URL_TX_TRANSLATE_LAT_LNG + latitude + "," + longitude;
                            String jsonResult = HttpUrlConnectionUtil.requestByGet(url);
                            Pointer temp = parseConvertResult(jsonResult);
                            if (temp != null) {
                                jsonObj.put("end_latitude", temp.getLat());
                                jsonObj.put("end_longitude", temp.getLng());
                            } else {
                                jsonObj.put("end_latitude", latitude);
                                jsonObj.put("end_longitude", longitude);
                            }
                            jsonObj.put("end_address", address_str);
                            jsonObj.put("end_name", address_str);
                            break;
                        }
                    }
                    if (!isInMotoDatabase) {
                        jsonObj.put("end_address", end_pointer);
                        jsonObj.put("end_name", end_pointer);
                    }
                }
            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The destination is geocoded only when there is no provider match, the city is known
            // and the destination is not a home or company word. Such a word with no matching row
            // therefore gets no coordinates.
            if (!isInMotoDatabase && !TextUtils.isEmpty(end_pointer) &&
                    !TextUtils.isEmpty(locationUtil.getCity()) && (getHomeOrCompanyAddress(end_pointer)) == null) {
                Log.d(TAG, "locationUtil.getCity() : " + locationUtil.getCity());
                Log.d(TAG, "end_pointer : " + end_pointer);
                String url = URL_TX_REQUEST_LAT_LNG + URLEncoder.encode(locationUtil.getCity() + end_pointer, "UTF-8");
                String jsonResult = HttpUrlConnectionUtil.requestByGet(url);
                Log.d(TAG, "jsonResult end : " + jsonResult);
                Pointer pointer = parseTXGeocorderJson2Pointer(jsonResult);
                if (pointer != null) {
                    jsonObj.put("end_latitude", pointer.getLat());
                    jsonObj.put("end_longitude", pointer.getLng());
                }
            }

            // 出租车, 专车 and 快车 map to "1", "2" and "3"; any other or missing car_type falls back to
            // "1".
            String type = slotsObject.optString("car_type");
            if ("出租车".equals(type)) {
                jsonObj.put("car_type", "1");
            } else if ("专车".equals(type)) {
                jsonObj.put("car_type", "2");
            } else if ("快车".equals(type)) {
                jsonObj.put("car_type", "3");
            } else {
                jsonObj.put("car_type", "1");
            }

            if (mContext != null) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String phone = tm.getLine1Number();
                // Only the last 11 characters of a longer line number are kept, so a 14-character
                // value loses its first 3. Shorter values are stored as they are, and a null
                // number leaves no phone key.
                if (phone != null && phone.length() > 11) {
                    phone = phone.substring(phone.length() - 11);
                }
                jsonObj.put("phone", phone);
            }

        } catch (Exception e) {
            Log.d(TAG, "parseRentCar2JsonObj:" + e);
        }
        Log.d(TAG, "rent car jsonObj : " + jsonObj);
        return jsonObj;
    }

    /**
     * Returns a Pointer only when result.location has both lat and lng non-empty; any missing part
     * or unparsable text gives null.
     */
    private Pointer parseTXGeocorderJson2Pointer(String jsonStr) {
        Pointer pointer = null;
        try {
            JSONObject jsonData = new JSONObject(jsonStr);
            JSONObject resultObj = jsonData.optJSONObject("result");
            if (resultObj == null) {
                return pointer;
            }
            JSONObject locationObj = resultObj.optJSONObject("location");
            if (locationObj != null) {
                String lat = locationObj.optString("lat");
                String lng = locationObj.optString("lng");
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                    pointer = new Pointer();
                    pointer.setLat(lat);
                    pointer.setLng(lng);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return pointer;
    }

    /**
     * Takes the first entry of locations. It does not check that lat and lng are non-empty, so a
     * Pointer holding empty strings can be returned.
     */
    private Pointer parseConvertResult(String jsonStr) {
        Pointer pointer = null;
        try {
            JSONObject jsonData = new JSONObject(jsonStr);
            JSONArray locationsArr = jsonData.optJSONArray("locations");
            if (locationsArr == null) {
                return pointer;
            }
            JSONObject location = locationsArr.optJSONObject(0);
            if (location == null) {
                return pointer;
            }
            pointer = new Pointer();
            pointer.setLat(location.optString("lat"));
            pointer.setLng(location.optString("lng"));
        } catch (Exception e) {
            return null;
        }
        return pointer;
    }

    /**
     * Converts a Dumi weather reply into the weather card format.
     *
     * @param json Dumi weather reply
     * @return formatted weather object
     */
    private JSONObject formatWeatherJsonString(String json) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            JSONObject jsonData = new JSONObject(json);
            JSONObject resultJsonObj = jsonData.optJSONObject(JSON_RESULT);
            JSONObject resourceJsonObj = resultJsonObj.optJSONObject(JSON_RESOURCE);
            JSONObject dataJsonObj = resourceJsonObj.optJSONObject(JSON_DATA);
            // pm25 and city are read with getString, so a missing one ends parsing early. A
            // missing speech object also stops it before the days are built, leaving only pm25 and
            // city.
            jsonObj.put("pm25", dataJsonObj.getString(JSON_PM25));

            String city = dataJsonObj.getString(JSON_CITY);

            jsonObj.put("city", city);
            JSONArray daysInfoArray = new JSONArray();
            JSONObject dayInfoObj = null;
            JSONArray weatherInfoJsonArray = dataJsonObj.optJSONArray(JSON_WEATHER_INFO);
            Calendar now = Calendar.getInstance();
            JSONObject speechObj = resultJsonObj.optJSONObject(JSON_SPEECH);
            Log.d(TAG, "speechObj : " + speechObj);
            if (!TextUtils.isEmpty(speechObj.optString(JSON_CONTENT))) {
                jsonObj.put("tts", speechObj.optString(JSON_CONTENT));
            }
            for (int i = 0; i < weatherInfoJsonArray.length(); i++) {
                dayInfoObj = new JSONObject();
                JSONObject tempDayInfoObj = weatherInfoJsonArray.optJSONObject(i);
                // pm25 falls back to the first day's value when the data-level value is empty.
                if (TextUtils.isEmpty(dataJsonObj.getString(JSON_PM25)) && tempDayInfoObj.has(JSON_PM25) && i == 0) {
                    jsonObj.put(JSON_PM25, tempDayInfoObj.getString(JSON_PM25));
                }

                // The range is split on ~ or /, and each part loses its last character; "3℃~10℃"
                // gives low "3" and high "10". A range with neither separator sets no low or high.
                String tempRange = tempDayInfoObj.getString(JSON_TEMP);
                String temps[] = new String[0];
                if (tempRange.contains("~")) {
                    temps = tempRange.split("~", -1);
                } else if (tempRange.contains("/")) {
                    temps = tempRange.split("/", -1);
                }
                if (temps.length >= 2) {
                    String low = temps[0].substring(0, temps[0].length() - 1);
                    dayInfoObj.put("low", low);
                    String high = temps[1].substring(0, temps[1].length() - 1);
                    dayInfoObj.put("high", high);
                }

                // time is split on a space into weekday and month-day. "X 1月5日" gives week "X", a
                // date of the form yyyy-01-05 and days 5.
                String time = tempDayInfoObj.getString(JSON_TIME);
                String times[] = time.split(" ", -1);
                if (times.length >= 2) {
                    // The reply has no year, so it is taken from now. After setTime, now holds the
                    // date parsed for the previous day; a month before its month is in the next
                    // year, as January after December.
                    int year = now.get(Calendar.YEAR);
                    String dateStr = year + "年" + times[1];
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
                    Date date = formatter.parse(dateStr);
                    Calendar day = Calendar.getInstance();
                    day.setTime(date);
                    if (day.get(Calendar.MONTH) < now.get(Calendar.MONTH)) {
                        date = formatter.parse((year + 1) + "年" + times[1]);
                    }
                    SimpleDateFormat targetFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    dateStr = targetFormatter.format(date);
                    dayInfoObj.put("date", dateStr);
                    now.setTime(date);
                    dayInfoObj.put("days", now.get(Calendar.DAY_OF_MONTH));
                    dayInfoObj.put("week", times[0]);
                }
                // The same weather text fills the day, night and general descriptions.
                dayInfoObj.put("daydescription", tempDayInfoObj.getString(JSON_WEATHER));
                dayInfoObj.put("nightdescription", tempDayInfoObj.getString(JSON_WEATHER));
                dayInfoObj.put("description", tempDayInfoObj.getString(JSON_WEATHER));
                dayInfoObj.put("wind", tempDayInfoObj.getString(JSON_WIND));
                daysInfoArray.put(dayInfoObj);
            }
            jsonObj.put("weatherarray", daysInfoArray);
        } catch (Exception e) {
            Log.d(TAG, "ormatWeatherJsonString exception:" + e);
        }
        return jsonObj;
    }

    @Override
    public String getDataSource() {
        LocaleLang.LangType type = LocaleLang.getCurrLocale(mContext);
        switch (type) {
            case CHN:
                return "数据来自百度";
            case TWN:
                return "數據來自百度";
        }
        return "Data from Baidu";
    }


    /**
     * Matching ignores case and the home words are checked first; a null destination matches
     * neither list and returns null.
     */
    private String getHomeOrCompanyAddress(String endPointer) {
        for (int i = 0; i < HOME_ADDRESS_ARR.length; i++) {
            if (HOME_ADDRESS_ARR[i].equalsIgnoreCase(endPointer)) {
                return HOME;
            }
        }
        for (int i = 0; i < COMPANY_ADDRESS_ARR.length; i++) {
            if (COMPANY_ADDRESS_ARR[i].equalsIgnoreCase(endPointer)) {
                return COMPANY;
            }
        }
        return null;
    }

    /**
     * Same case-insensitive test against a single list, applied to provider row names in
     * parseRentCar2Json.
     */
    private boolean isBelongToHome(String name) {
        for (int i = 0; i < HOME_ADDRESS_ARR.length; i++) {
            if (HOME_ADDRESS_ARR[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Company counterpart of isBelongToHome, using COMPANY_ADDRESS_ARR.
     */
    private boolean isBelongToCompany(String name) {
        for (int i = 0; i < COMPANY_ADDRESS_ARR.length; i++) {
            if (COMPANY_ADDRESS_ARR[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }


}
