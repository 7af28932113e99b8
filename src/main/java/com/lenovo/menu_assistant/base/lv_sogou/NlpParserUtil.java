/*
 * Turns JSON responses from a speech-understanding service into simple results for calendar
 * reminders, music, weather and trips. Four of the five public static methods follow one pattern.
 * They read the "final_result" array, take the first entry whose "contentRespStat" is 0 (or the
 * last entry when none is), and pull named fields from it. The Dumi calendar variant instead walks
 * result, nlu and slots, turning epoch-second timestamps and a nested remind_time object into the
 * same calendar keys. Calendar and music results come back as HashMaps of strings and weather and
 * trip results as JSONObjects; the class holds no state, so calls can come in any order.
 */
package com.lenovo.menu_assistant.base.lv_sogou;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class NlpParserUtil {
    private static final String TAG = "NlpParserUtil";
    private static final String SYS_TIME = "sys_time";
    private static final String FINAL_RESULT = "final_result";
    private static final String RESULT_TYPE = "result_type";
    private static final String RESP_STAT = "contentRespStat";
    private static final String RESULT_NAME = "result_name";
    private static final String RESULT_TYPE_TEXT = "text";
    private static final String RESULT_TYPE_XML = "xml";
    private static final String RESULT_TYPE_WEBVIEW = "webview";
    private static final String RESULT_TYPE_SOGOUMAP_URL = "sogoumap_url";
    private static final String DESCRIPTION = "description";

    /**
     * Values written under "date_type": -1 means none given, 0 a single date, 1 a start:end range,
     * 2 yearly (month plus two-digit day), 3 monthly (day of month), 4 weekly (comma list of
     * weekday numbers, with "6,7" for the weekend), 5 daily.
     */
    public static final int DATE_TYPE_1_ = -1;
    public static final int DATE_TYPE_0 = 0;
    public static final int DATE_TYPE_1 = 1;
    public static final int DATE_TYPE_2 = 2;
    public static final int DATE_TYPE_3 = 3;
    public static final int DATE_TYPE_4 = 4;
    public static final int DATE_TYPE_5 = 5;

    private static final char mVerticalDivder = '|';
    private static final char mHorizontalDivider = '-';

    // parsing calendar result
    public static HashMap parseCalendarResult(String json) throws Exception {
        // Builds the calendar map with keys time, content, date_type (as text), cmd, date and
        // endDate, plus svrtime when sys_time is present. Malformed JSON makes the constructor
        // throw to the caller.
        JSONObject jsonData = new JSONObject(json);

        int nRate = DATE_TYPE_1_;
        String strDate = null;
        String strContent = null;
        String endTime = null;
        String strTime = null;
        String strCmd = null;

        HashMap MapResult = new HashMap();

        // handle final result
        JSONArray finalResultArray = jsonData.optJSONArray(FINAL_RESULT);
        // An absent or empty final_result yields null rather than an empty map.
        if (null == finalResultArray || finalResultArray.length() <= 0) {
            return null;
        }

        int finalResultSize = finalResultArray.length();
        JSONObject finalResult = null;
        int respState = -1;
        // Stops at the first entry whose contentRespStat is 0; if none matches, finalResult is
        // left on the last entry, which is still used.
        for (int i = 0; i < finalResultSize; ++i) {
            finalResult = finalResultArray.optJSONObject(i);
            respState = finalResult.optInt(RESP_STAT, -1);
            if (0 == respState) {
                break;
            }
        }

        if (null == finalResult) {
            return null;
        }

        strDate = finalResult.optString("date", "");
        strTime = finalResult.optString("time", "");
        strContent = finalResult.optString("content", "");
        // A missing date_type gives -1, the same value as DATE_TYPE_1_.
        nRate = finalResult.optInt("date_type", -1);
        strCmd = finalResult.optString("cmd", "");

        MapResult.put("time", strTime);
        MapResult.put("content", strContent);
        MapResult.put("date_type", "" + nRate);
        MapResult.put("cmd", strCmd);

        // optString returns "" for a missing key, so the isEmpty test alone decides whether
        // svrtime is added.
        String curTime = jsonData.optString(SYS_TIME);
        if (!curTime.isEmpty()) {
            MapResult.put("svrtime", curTime);
        }

        // extract date info
        if (!TextUtils.isEmpty(strDate)) {
            // Removes every '|' so the remaining text is digits plus, for a range, one ':'.
            strDate = strDate.replace("|", "");
            // Only types -1, 0 and 1 are reformatted; for types 2 to 5 the date text is stored as
            // received, minus the bars.
            switch (nRate) {

                case DATE_TYPE_1_:
                case DATE_TYPE_0:
                case DATE_TYPE_1: {
                    // date type 1 holds a range as start:end
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Calendar calender = null;
                    try {
                        calender = Calendar.getInstance();
                        // A range reads "yyyyMMdd:yyyyMMdd". The part after the colon becomes
                        // endTime unless the colon is last. strDate keeps the start including the
                        // colon, which parse tolerates because DateFormat.parse(String) ignores
                        // text after the matched pattern.
                        if (nRate == DATE_TYPE_1) {
                            int index = strDate.indexOf(':');
                            if (index != strDate.length() - 1) {
                                endTime = strDate
                                        .substring(index + 1, strDate.length());
                            }
                            strDate = strDate.substring(0, index + 1);
                        }
                        // If this parse throws, the calendar keeps the current time from
                        // getInstance, so the stored date falls back to today.
                        calender.setTime(sdf.parse(strDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Writes year-month-day without zero padding, so a month of 3 and a day of 7
                    // give "-3-7" after the year.
                    if (calender != null) {
                        int year = calender.get(Calendar.YEAR);
                        int month = calender.get(Calendar.MONTH) + 1;
                        int day = calender.get(Calendar.DATE);
                        StringBuilder dateBuilder = new StringBuilder();
                        dateBuilder.append(year).append('-').append(month)
                                .append('-').append(day);
                        strDate = dateBuilder.toString();
                    }
                    // Unlike the start date, a bad end date is not caught here; its ParseException
                    // leaves the method through the throws clause.
                    if (calender != null && endTime != null) {
                        Log.d(TAG, "endTime: " + endTime);
                        calender.setTime(sdf.parse(endTime));
                        int year = calender.get(Calendar.YEAR);
                        int month = calender.get(Calendar.MONTH) + 1;
                        int day = calender.get(Calendar.DATE);
                        StringBuilder dateBuilder = new StringBuilder();
                        dateBuilder.append(year).append('-').append(month)
                                .append('-').append(day);
                        endTime = dateBuilder.toString();
                    }
                }
                break;
            }
        } else {
            // With no date text, this measures the minutes from now to the parsed time, and a
            // ParseException gives 0.
            Date nowdate = new Date();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss",
                    Locale.CHINA);

            long minute;
            try {
                Date d = sdf.parse(strDate + strTime);

                minute = (d.getTime() - nowdate.getTime()) / 1000 / 60;
            } catch (ParseException e) {
                minute = 0;
            }

            // Adds whole days of 1440 minutes until the offset is not negative, so -90 becomes
            // 1350.
            while (minute < 0) {
                minute += 1440;
            }

        }

        MapResult.put("date", strDate);
        // endDate stays null unless a type-1 range carried an end part.
        MapResult.put("endDate", endTime);

        return MapResult;
    }

    // parsing calendar result
    public static HashMap parseCalendarResultFormDumi(String json)
            throws Exception {
        // Produces the same keys as parseCalendarResult except endDate, and never returns null. It
        // expects the result, nlu and slots objects to be present.
        int nRate = DATE_TYPE_1_;
        String strDate = null;
        String strContent = null;
        String strTime = null;
        String strCmd = null;
        String curTime = null;

        HashMap MapResult = new HashMap();

        // 解析json数据
        JSONObject jsonObject = new JSONObject(json);
        // "time" is in seconds, as DumiAdapter and RuleFormater read it.
        long sysTime = jsonObject.optLong("time") * 1000;
        Date date = new Date(sysTime);
        // The server time becomes svrtime in the pattern "yyyy-MM-dd_HH:mm:ss", using the default
        // time zone. A missing "time" reads as 0.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        curTime = format.format(date);
        JSONObject result = jsonObject.optJSONObject("result");
        JSONObject nlu = result.optJSONObject("nlu");
        JSONObject slots = nlu.optJSONObject("slots");
        strContent = slots.optString("event_title");
        String remindType = slots.optString("remind_type");
        // Any non-empty remind_type replaces the event title with the fixed alarm label.
        if (!StringUtil.isEmpty(remindType)) {
            strContent = "闹钟";
        }
        strCmd = slots.optString("action");
        if (!StringUtil.isEmpty(strCmd)) {
            // Known actions are renamed to add, view or delete; any other action value passes
            // through unchanged.
            switch (strCmd) {
                case "create":
                    strCmd = "add";
                    break;
                case "list":
                    strCmd = "view";
                    break;
                case "delete":
                    strCmd = "delete";
                    break;
            }
        } else {
            // Without an action, the intent slot is the fallback. If both are empty, strCmd stays
            // the empty string, not null.
            String intent = slots.optString("intent");
            if (!StringUtil.isEmpty(intent)) {
                switch (intent) {
                    case "设置":
                        strCmd = "add";
                        break;
                    case "管理":
                        strCmd = "view";
                        break;
                }
            }
        }
        strTime = slots.optString("remind_time_data");
        if (!StringUtil.isEmpty(strTime)) {
            // remind_time_data holds epoch seconds, and appending "000" turns it into milliseconds
            // before the time of day is formatted.
            strTime = strTime + "000";
            date = new Date(Long.valueOf(strTime));
            format = new SimpleDateFormat("HH:mm:ss");
            strTime = format.format(date);
        }

        // abstime 绝对时间
        String remindTimeType = slots.optString("remind_time_type");
        String remindTime = slots.optString("remind_time");
        // Backslashes are removed first so that an escaped object string inside the slot can be
        // parsed as JSON.
        remindTime = remindTime.replace("\\", "");
        if (!StringUtil.isEmpty(remindTime)) {
            JSONObject rtJson = new JSONObject(remindTime);
            String apm = rtJson.optString("apm");
            String remindTimeDate = slots.optString("remind_time_data");
            // For anything other than absolute time, the time of day is rebuilt from hour and
            // minute. For example, hour "3", apm "pm" and minute "5" give "15:05:00", and no
            // minute gives "15:00:00".
            if (StringUtil.isEmpty(remindTimeType)
                    || !"abstime".equalsIgnoreCase(remindTimeType)) {
                StringBuilder sbTime = new StringBuilder();
                String hour = rtJson.optString("hour");
                String minute = rtJson.optString("minute");
                if (!StringUtil.isEmpty(hour)) {
                    // 1.小时
                    if (!StringUtil.isEmpty(apm)
                            && "pm".equalsIgnoreCase(apm)
                            && Integer.valueOf(hour) < 12) {
                        hour = String.valueOf(Integer.valueOf(hour) + 12);
                    }
                    hour = String.format("%02d", Integer.valueOf(hour));
                    sbTime.append(hour).append(":");
                    // 2.分钟
                    if (!StringUtil.isEmpty(minute)) {
                        // Removes '+' so that Integer.valueOf accepts the minute text.
                        minute = minute.replace("+", "");
                        minute = String.format("%02d", Integer.valueOf(minute));
                        sbTime.append(minute).append(":00");
                    } else {
                        sbTime.append("00:00");
                    }
                } else {
                    // With no hour, strTime keeps the value already taken from remind_time_data.
                    sbTime = null;
                }
                if (sbTime != null) {
                    strTime = sbTime.toString();
                }
            }
            // Any hour or day makes this a single-date reminder (type 0); later steps can still
            // overwrite that type.
            String hour = rtJson.optString("hour");
            if (!StringUtil.isEmpty(hour)) {
                nRate = DATE_TYPE_0;
            }

            String day = rtJson.optString("day");
            if (!StringUtil.isEmpty(day)) {
                nRate = DATE_TYPE_0;
                // The date comes from remind_time_data here only when a day is present; otherwise
                // the single-date step further down may fill it.
                if (!StringUtil.isEmpty(remindTimeDate)) {
                    remindTimeDate = remindTimeDate + "000";
                    date = new Date(Long.valueOf(remindTimeDate));
                    format = new SimpleDateFormat("yyyy-MM-dd");
                    strDate = format.format(date);
                }
            }
            /** 每周几 */
            String week = rtJson.optString("week");
            String repeat = rtJson.optString("repeat");
            // A week together with any repeat marks a weekly reminder whose date is the week text;
            // the repeat switch below may still refine it.
            if (!StringUtil.isEmpty(week) && !StringUtil.isEmpty(repeat)) {
                nRate = DATE_TYPE_4;
                strDate = week;
            } else {
                // When the service is still asking for a time and day is "0", the command is
                // cleared to null unless it is already "overranging".
                if ("ask_time".equalsIgnoreCase(slots.optString("status"))
                        && !StringUtil.isEmpty(day) && day.equalsIgnoreCase("0")) {
                    if (!strCmd.equalsIgnoreCase("overranging")) {
                        strCmd = null;
                    }
                }
            }

            String month = rtJson.optString("month");
            // repeating reminders: map the repeat kind to a date type
            if (!StringUtil.isEmpty(repeat)) {
                // Repeat kinds map to date types. For "year", month "12" and day "5" give "1205",
                // and an empty day makes Integer.valueOf throw out of the method. "day" keeps
                // whatever date was already chosen, and unknown kinds leave the type as set above.
                switch (repeat) {
                case "year":
                    nRate = DATE_TYPE_2;
                    strDate = month + String.format("%02d", Integer.valueOf(day));
                    break;
                case "month":
                    nRate = DATE_TYPE_3;
                    strDate = day;
                    break;
                case "week":
                    nRate = DATE_TYPE_4;
                    if (!StringUtil.isEmpty(week)) {
                        strDate = week;
                    }
                    break;
                case "weekday":
                    nRate = DATE_TYPE_4;
                    strDate = "1,2,3,4,5";
                    break;
                case "day":
                    nRate = DATE_TYPE_5;
                    break;
                }
            }
            String specialDay = rtJson.optString("special_day");
            // A weekend special day overrides any repeat result with the weekly type and days
            // "6,7".
            if (!StringUtil.isEmpty(specialDay)
                    && "weekend".equalsIgnoreCase(specialDay)) {
                nRate = DATE_TYPE_4;
                strDate = "6,7";
            }
            String data = slots.optString("remind_time_data");
            // remind_time_data is in seconds; "000" makes it milliseconds. A missing slot stays
            // empty, so no date is made from it.
            if (!StringUtil.isEmpty(data)) {
                data = data + "000";
                long curtm = System.currentTimeMillis();
                Long aLong = Long.valueOf(data);
                // A reminder with remind_type set, more than 24 hours (86,400,000 ms) ahead and
                // still of type 0 is flagged "overranging".
                if (!StringUtil.isEmpty(remindType)
                        && (aLong - curtm) > 24 * 60 * 60 * 1000 && nRate == DATE_TYPE_0) {
                    strCmd = "overranging";
                }
            }
            // 单次
            if (StringUtil.isEmpty(strDate) && !StringUtil.isEmpty(data)) {
                date = new Date(Long.valueOf(data));
                format = new SimpleDateFormat("yyyy-MM-dd");
                strDate = format.format(date);
            }

            // 农历
            String specialCalendar = rtJson.optString("special_calendar");
            // A lunar calendar sets the command last, replacing whatever was chosen before,
            // including "overranging".
            if (!StringUtil.isEmpty(specialCalendar)
                    && "lunar".equalsIgnoreCase(specialCalendar)) {
                strCmd = "lunar";
            }
        }
        // When remind_time is empty, date_type stays -1 and date is stored as null.
        MapResult.put("cmd", strCmd);
        MapResult.put("svrtime", curTime);
        MapResult.put("content", strContent);
        MapResult.put("time", strTime);
        MapResult.put("date_type", String.valueOf(nRate));
        MapResult.put("date", strDate);
        return MapResult;
    }

    /**
     * Returns null when final_result is empty or when a musician is named without the "play"
     * command. An entry with no result_name gives an empty map.
     */
    public static HashMap parseMusicResult(String json) throws Exception {
        HashMap MapResult = new HashMap();

        JSONObject jsonData = new JSONObject(json);

        // handle final result
        JSONArray finalResultArray = jsonData.optJSONArray(FINAL_RESULT);
        if (null == finalResultArray || finalResultArray.length() <= 0) {
            return null;
        }

        int finalResultSize = finalResultArray.length();
        JSONObject finalResult = null;
        int respState = -1;
        // Uses the same selection as the calendar parser: the first entry with contentRespStat 0,
        // otherwise the last one.
        for (int i = 0; i < finalResultSize; ++i) {
            finalResult = finalResultArray.optJSONObject(i);
            respState = finalResult.optInt(RESP_STAT, -1);
            if (0 == respState) {
                break;
            }
        }

        if (null == finalResult) {
            return null;
        }

        String resultName = finalResult.optString(RESULT_NAME);
        if (!TextUtils.isEmpty(resultName)) {
            String musician = finalResult.optString("musician");
            String music = finalResult.optString("music");
            String music_cmd = finalResult.optString("music_cmd");
            String music_recommend = finalResult.optString("music_recommend");
            // The request is accepted when no musician is named, or when one is named and
            // music_cmd is exactly "play".
            if (TextUtils.isEmpty(musician)
                    || (!TextUtils.isEmpty(musician) && music_cmd
                    .equals("play"))) {
                // Each field is stored as "" when empty or when it holds the text "null", so all
                // three keys are present in this map.
                if (!TextUtils.isEmpty(musician)
                        && !"null".equals(musician)) {
                    MapResult.put("musician", musician);
                } else {
                    MapResult.put("musician", "");
                }
                if (!TextUtils.isEmpty(music) && !"null".equals(music)) {
                    MapResult.put("music", music);
                } else {
                    MapResult.put("music", "");
                }
                if (!TextUtils.isEmpty(music_recommend)
                        && !"null".equals(music_recommend)) {
                    MapResult.put("music_recommend", music_recommend);
                } else {
                    MapResult.put("music_recommend", "");
                }
                return MapResult;
            }
            return null;
        }
        return MapResult;
    }

    /**
     * Converts an XML weather result into a JSON object with city, url and a weatherarray of
     * per-day objects. Any failure while parsing, including a missing XML payload, returns null.
     */
    public static JSONObject parseWeatherXML2JSonArray(String json)
            throws Exception {
        JSONObject jsonData = new JSONObject(json);

        // handle final result
        JSONArray finalResultArray = jsonData.optJSONArray(FINAL_RESULT);
        if (null == finalResultArray || finalResultArray.length() <= 0) {
            return null;
        }

        int finalResultSize = finalResultArray.length();
        JSONObject finalResult = null;
        int respState = -1;
        for (int i = 0; i < finalResultSize; ++i) {
            finalResult = finalResultArray.optJSONObject(i);
            respState = finalResult.optInt(RESP_STAT, -1);
            if (0 == respState) {
                break;
            }
        }

        if (null == finalResult) {
            return null;
        }

        String tempXML = null;
        String resultName = finalResult.optString(RESULT_NAME);
        String result = null;
        String resultType = null;
        if (!TextUtils.isEmpty(resultName)) {
            // The payload sits under the key named by result_name and is used only when
            // result_type is "xml".
            result = finalResult.optString(resultName);
            resultType = finalResult.optString(RESULT_TYPE);
            if (!TextUtils.isEmpty(resultType)
                    && resultType.equals(RESULT_TYPE_XML)) {
                tempXML = result;
            }
        }

        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        XmlPullParser parser = Xml.newPullParser();
        JSONObject jsonObj = new JSONObject();
        try {
            parser.setInput(new StringReader(tempXML));
            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    // The parser reports START_DOCUMENT first, so the array and the city from
                    // "place" are set before any tag is read.
                    case XmlPullParser.START_DOCUMENT:
                        jsonArray = new JSONArray();
                        jsonObj.put("city", finalResult.optString("place"));
                        break;
                    case XmlPullParser.START_TAG:
                        if ("url".equals(parser.getName())) {
                            jsonObj.put("url", parser.nextText());
                        }
                        // Each day element starts a fresh object, and its child values are read
                        // with nextText, which leaves the parser on the child's end tag. Child
                        // tags outside a day find jsonObject null, and the resulting exception
                        // makes the whole method return null.
                        if ("day".equals(parser.getName())) {
                            jsonObject = new JSONObject();
                        }

                        if ("low".equals(parser.getName())) {
                            jsonObject.put("low", parser.nextText());
                        }
                        if ("high".equals(parser.getName())) {
                            jsonObject.put("high", parser.nextText());
                        }
                        if ("date".equals(parser.getName())) {
                            jsonObject.put("date", parser.nextText());
                        }
                        if ("days".equals(parser.getName())) {
                            jsonObject.put("days", parser.nextText());
                        }
                        if ("week".equals(parser.getName())) {
                            jsonObject.put("week", parser.nextText());
                        }
                        if ("daydescription".equals(parser.getName())) {
                            jsonObject.put("daydescription", parser.nextText());
                        }
                        if ("nightdescription".equals(parser.getName())) {
                            jsonObject.put("nightdescription", parser.nextText());
                        }
                        if ("description".equals(parser.getName())) {
                            jsonObject.put("description", parser.nextText());
                        }
                        if ("wind".equals(parser.getName())) {
                            jsonObject.put("wind", parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing a day appends its object; clearing the reference keeps later
                        // tags from writing into a day already appended.
                        if ("day".equals(parser.getName())) {
                            jsonArray.put(jsonObject);
                            jsonObject = null;
                        }
                        break;
                }
                event = parser.next();
            }
            // If the XML has no day elements, weatherarray is an empty array.
            jsonObj.put("weatherarray", jsonArray);

        } catch (Exception e) {
            jsonObj = null;
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Copies trip_from and trip_to and maps the three known description labels to automobile,
     * train or flight. Any other description, or an empty final_result, returns null.
     */
    public static JSONObject parseTrip2JSon(String json) throws Exception {
        JSONObject jsonData = new JSONObject(json);

        // handle final result
        JSONArray finalResultArray = jsonData.optJSONArray(FINAL_RESULT);
        if (null == finalResultArray || finalResultArray.length() <= 0) {
            return null;
        }

        int finalResultSize = finalResultArray.length();
        JSONObject finalResult = null;
        int respState = -1;
        for (int i = 0; i < finalResultSize; ++i) {
            finalResult = finalResultArray.optJSONObject(i);
            respState = finalResult.optInt(RESP_STAT, -1);
            if (0 == respState) {
                break;
            }
        }

        if (null == finalResult) {
            return null;
        }

        String resultName = finalResult.optString(RESULT_NAME);
        String resultType = null;
        if (!TextUtils.isEmpty(resultName)) {

            resultType = finalResult.optString(RESULT_TYPE);
            if (!TextUtils.isEmpty(resultType) && resultType.equals(RESULT_TYPE_XML)) {
            }
        }
        JSONObject jsonObject = new JSONObject();
        String description = finalResult.optString(DESCRIPTION);
        String strFrom = finalResult.optString("trip_from");
        String strTo = finalResult.optString("trip_to");
        jsonObject.put("trip_from", strFrom);
        jsonObject.put("trip_to", strTo);
        // The description must equal a label exactly; the mode strings written here are what
        // callers receive.
        if (description.equals("出行-客车")) {
            jsonObject.put("trip_mode", "automobile");
            return jsonObject;
        } else if (description.equals("出行-列车")) {
            jsonObject.put("trip_mode", "train");
            return jsonObject;
        } else if (description.equals("出行-航班")) {
            jsonObject.put("trip_mode", "flight");
            return jsonObject;
        }
        return null;
    }
}
