/*
 * Maps a spoken query to an IModule using a natural-language result. It reads a cached result from
 * DataPersistence if present, otherwise it requests one on a worker thread and waits up to five
 * seconds on a shared lock. The "focus" and "opration" fields pick a rule type,
 * MODULES.generateModule builds the module, and resetParm fills its parameters. The common rule_*
 * parameters are added last. No match, a missing result or any exception all yield null.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import android.content.Context;
import android.util.Log;

import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_module.MODULES;
import com.lenovo.menu_assistant.base.lv_net.LasfHttpClientImpl;
import com.lenovo.menu_assistant.base.lv_util.AppUtil;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LasfCloudAdapter extends AbsRuleAdapter {
    private static final String TAG = "LasfCloudAdapter";

    private static final String FOCUS_CONTACT = "contacts";
    private static final String OPERATION_CONTACT_CALL = "call";
    private static final String OPERATION_CONTACT_QUERY = "query";

    private static final String FOCUS_SMS = "message";
    private static final String OPERATION_SMS_SEND = "send";

    private static final String FOCUS_READ_SMS = "sms";
    private static final String OPERATION_READ_SMS = "read";

    private static final String FOCUS_APP = "app";
    private static final String OPERATION_APP_OPEN = "list";
    private static final String OPERATION_APP_DOWNLOAD = "download";

    private static final String FOCUS_OPEN_WEBSIT = "was";
    private static final String OPERATION_WAS_BROWSER = "web";

    private static final String FOCUS_CALENDAR = "reminder";
    private static final String OPERATION_CALENDAR_QUERY = "reminder_query";

    private static final String FOCUS_NEWS = "news";

    private static final String FOUCUS_ALL = "all";
    private static final String OPERATION_CHAT = "chat";

    /**
     * Static, so every instance and every request thread synchronize and notify on the same
     * monitor.
     */
    private static final Object lock = new Object();

    /**
     * Private, so instances come only from the Context constructor, which guarantees init has set
     * mContext.
     */
    private LasfCloudAdapter() {
    }

    public LasfCloudAdapter(Context context) {
        init(context);
    }

    @Override
    protected IModule parseModule(final String query) {
        Log.d(TAG, "query ==" + query);
        // A non-empty cached entry replaces the network request. From it only the "result" member
        // is used.
        String nlpJson = DataPersistence.getStringDataNoDel(RuleConstVariable.LASF_NLP, null);

        try {
            JSONObject result = null;
            if (!StringUtil.isEmpty(nlpJson)) {
                Log.d(TAG, nlpJson.toString());
                JSONObject json = new JSONObject(nlpJson);
                result = json.optJSONObject("result");

            } else {
                // One-element array so the anonymous Runnable can hand back the response, since
                // captured locals must be effectively final.
                final String[] nlp = new String[]{null};
                Thread request = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions are swallowed here so the notify below still runs,
                            // leaving nlp[0] null.
                            nlp[0] = new LasfHttpClientImpl(mContext).requestLasfNlp(query);
                            Log.d(TAG, "nlp: " + nlp[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // notifyAll must be called while holding the lock's monitor, or it throws
                        // IllegalMonitorStateException.
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                });

                synchronized (lock) {
                    // Started under the lock, so its notify cannot come before the wait.
                    request.start();
                    try {
                        Log.d(TAG, "to wait nlu");
                        // wait releases the lock, letting the worker enter its synchronized block.
                        // After 5000 ms the code goes on with whatever nlp[0] holds, null if no
                        // reply came yet.
                        lock.wait(5000);
                        Log.d(TAG, "wait is returned");
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early; processing continues with nlp[0] as it
                        // is.
                        Log.d(TAG, "wait is Interrupted");
                    }
                }
                // On this path the whole response is treated as the result, whereas the cached
                // path takes its "result" member.
                if (!StringUtil.isEmpty(nlp[0]))
                    result = new JSONObject(nlp[0]);
            }

            // Text and raw text are both the unmodified query. ruleName is set in no branch, so
            // rule_name is always null.
            String ruleText = query;
            String ruleRaw = query;
            String ruleType = null;
            String ruleName = null;
            IModule module = null;

            // With no result both are null and no branch matches, so null is returned. With a
            // result, missing keys give empty strings.
            String focus = (result == null) ? null : result.optString("focus");
            String operation = (result == null) ? null : result.optString("opration");

            // The call branch joins every non-empty name with "|". For example, objects
            // [{"name":"Ann"},{"name":""},{"name":"Bob"}] give "Ann|Bob". The first name is kept
            // even if empty. A missing "object" array throws, is caught, and yields null.
            if (FOCUS_CONTACT.equals(focus) && OPERATION_CONTACT_CALL.equals(operation)) {
                ruleType = "call";
                module = MODULES.generateModule(ruleType);

                JSONArray array = result.optJSONArray("object");
                JSONObject obj = array.optJSONObject(0);
                String name = obj.optString("name");

                if (array.length() > 1) {
                    for (int i = 1; i < array.length(); i++) {
                        obj = array.optJSONObject(i);
                        String nameMore = obj.optString("name");
                        if (!StringUtil.isEmpty(nameMore)) {
                            name += "|" + nameMore;
                        }
                    }
                }
                module.resetParm("$contact", name);

            }else if (FOCUS_CONTACT.equals(focus) && OPERATION_CONTACT_QUERY.equals(operation)) {
                ruleType = "call";
                module = MODULES.generateModule(ruleType);

                JSONArray array = result.optJSONArray("object");
                JSONObject obj = array.optJSONObject(0);
                String name = obj.optString("name");

                if (array.length() > 1) {
                    for (int i = 1; i < array.length(); i++) {
                        obj = array.optJSONObject(i);
                        String nameMore = obj.optString("name");
                        if (!StringUtil.isEmpty(nameMore)) {
                            name += "|" + nameMore;
                        }
                    }
                }
                module.resetParm("$contact", name);

            } else if (FOCUS_SMS.equals(focus) && OPERATION_SMS_SEND.equals(operation)) {
                ruleType = "sms";
                module = MODULES.generateModule(ruleType);

                JSONObject object = result.optJSONObject("object");
                JSONArray array = object.optJSONArray("contacts");
                JSONObject obj = array.getJSONObject(0);
                String number = obj.optString("number");
                String content = object.optString("content");
                if (!StringUtil.isEmpty(number)) {
                    module.resetParm("number", number);
                } else {
                    String name = obj.optString("name");
                    if (array.length() > 1) {
                        for (int i = 1; i < array.length(); i++) {
                            obj = array.optJSONObject(i);
                            String nameMore = obj.optString("name");
                            if (!StringUtil.isEmpty(nameMore)) {
                                name += "|" + nameMore;
                            }
                        }
                    }
                    module.resetParm("$contact", name);
                }
                module.resetParm("content", content);
            } else if (FOCUS_READ_SMS.equals(focus) && OPERATION_READ_SMS.equals(operation)) {
                ruleType = "readsms";
                module = MODULES.generateModule(ruleType);

            } else if (FOCUS_APP.equals(focus) && OPERATION_APP_OPEN.equals(operation)) {
                ruleType = "launch_app";
                module = MODULES.generateModule(ruleType);

                JSONArray array = result.optJSONArray("object");
                JSONObject obj = array.optJSONObject(0);
                String name = obj.optString("name");
                if (name.equals("一键清理")) {
                    name = "乐安全";
                }
                module.resetParm("$app", name);
            } else if (FOCUS_APP.equals(focus) && OPERATION_APP_DOWNLOAD.equals(operation)) {
                ruleType = "download_app";
                module = MODULES.generateModule(ruleType);

                JSONArray array = result.optJSONArray("object");
                JSONObject obj = array.optJSONObject(0);
                String name = obj.optString("name");
                // This key has no "$" prefix, unlike "$app" in the launch branch.
                module.resetParm("app", name);

            } else if (FOCUS_OPEN_WEBSIT.equals(focus) && OPERATION_WAS_BROWSER.equals(operation)) {

                JSONArray array = result.optJSONArray("object");
                JSONObject obj = array.optJSONObject(0);
                String name = obj.optString("name");
                if (AppUtil.isInstalled(name)) {
                    ruleType = "launch_app";
                    module = MODULES.generateModule(ruleType);
                    module.resetParm("$app", name);
                } else {
                    ruleType = "browser";
                    module = MODULES.generateModule(ruleType);
                    String url = obj.optString("url");
                    // Built by string concatenation. For example, name "Foo" and url "u" give
                    // {"final_result":[{"title":"Foo","name":"u"}]}.
                    String jsonStr = "{\"final_result\":[{\"title\":\"" + name + "\",\"name\":\"" + url + "\"}]}";
                    module.resetParm("website", name);
                    module.resetParm("dataObj", jsonStr);
                }
            }else if (FOCUS_CALENDAR.equals(focus)&& OPERATION_CALENDAR_QUERY.equals(operation)) {
                ruleType = "calendar";
                module = MODULES.generateModule(ruleType);

                JSONObject semantic = result.optJSONObject("semantic");
                JSONObject intent = semantic.optJSONObject("intent");
                String focusDate = intent.optString("focusDate");
                // Hyphens are stripped, so "aa-bb-cc" becomes "aabbcc". The JSON below uses the
                // same keys as RuleConstVariable's calendar constants (cmd, content, time,
                // date_type, date) with a "view" command and date_type 0.
                focusDate=focusDate.replace("-", "");
                String jsonStr = "{\"final_result\":[{\"cmd\":\"view\",\"content\":\"\",\"result\":\"\",\"time\":\"\",\"date_type\":0,\"description\":\"提醒-提醒/闹钟" + "\",\"date\":\"" + focusDate+ "\"}]}";
                Log.i(TAG, "jsonStr=" +jsonStr);
                module.resetParm("dataObj", jsonStr);
            } else if (FOCUS_NEWS.equals(focus)) {
                ruleType = "news";
                module = MODULES.generateModule(ruleType);

            } else if (FOUCUS_ALL.equals(focus) && OPERATION_CHAT.equals(operation)) {
                String object = result.optString("object");
                // A chat reply containing the fixed phrase gets no module, so the method returns
                // null.
                if (object == null || !object.contains("音乐源停止提供服务")) {
                    ruleType = "chat";
                    module = MODULES.generateModule(ruleType);
                    module.resetParm("answer", result.optString("object"));
                }
            }

            // Applied only when a branch produced a module, and after the branch-specific
            // parameters.
            if (module != null) {
                module.resetParm("rule_text", ruleText);
                module.resetParm("rule_raw", ruleRaw);
                module.resetParm("rule_type", ruleType);
                module.resetParm("rule_name", ruleName);
            }
            return module;
        } catch (Exception e) {
            // Any parsing or branch failure is logged and reported the same way as no match.
            Log.w(TAG, "catched:", e);
            return null;
        }
    }
}
