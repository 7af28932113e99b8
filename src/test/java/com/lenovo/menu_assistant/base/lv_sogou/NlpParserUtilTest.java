/*
 * The calendar parsers are checked here. parseCalendarResult reads Sogou replies whose date_type
 * decides how date is split, and parseCalendarResultFormDumi turns Duer slots into date_type,
 * date, time, cmd and svrtime. sogou builds a one-entry reply from JSON objects. dumi builds the
 * reply text, carrying remind_time as a quoted JSON string and appending extra slot text.
 */
package com.lenovo.menu_assistant.base.lv_sogou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NlpParserUtilTest {

    private static HashMap sogou(int dateType, String date) throws Exception {
        JSONObject entry = new JSONObject().put("contentRespStat", 0).put("date_type", dateType).put("date", date)
                .put("cmd", "view");
        return NlpParserUtil.parseCalendarResult(new JSONObject().put("final_result",
                new org.json.JSONArray().put(entry)).toString());
    }

    private static HashMap dumi(String remindTime, String more) throws Exception {
        // remind_time becomes JSON with double quotes, and quote() escapes those so they survive
        // the later swap of single quotes. more is appended raw, so it must start with a comma.
        String slots = "{'action':'create','remind_time':" + JSONObject.quote(remindTime.replace('\'', '"')) + more + "}";
        return NlpParserUtil.parseCalendarResultFormDumi(("{'result':{'nlu':{'slots':" + slots + "}}}").replace("'", "\""));
    }

    @Test
    public void sogouCalendarDatesByType() throws Exception {
        // Type 0 reformats a compact date, type 1 splits a colon range into date and endDate, and
        // type 3 drops the bar, so "1|5" gives "15".
        assertEquals("2026-12-20", sogou(0, "20261220").get("date"));
        HashMap range = sogou(1, "20261220:20261225");
        assertEquals("2026-12-20", range.get("date"));
        assertEquals("2026-12-25", range.get("endDate"));
        assertEquals("15", sogou(3, "1|5").get("date"));
    }

    @Test
    public void dumiCalendarRepeatKinds() throws Exception {
        // A yearly repeat gives date_type 2, with the month and a two-digit day joined: month 3,
        // day 5 gives "305".
        HashMap yearly = dumi("{'month':'3','day':'5','repeat':'year'}", "");
        assertEquals("2", yearly.get("date_type"));
        assertEquals("305", yearly.get("date"));
        // A monthly repeat keeps the day, weekdays give 1 to 5, a daily repeat gives date_type 5,
        // and a weekly weekend gives date_type 4 with "6,7".
        assertEquals("15", dumi("{'day':'15','repeat':'month'}", "").get("date"));
        assertEquals("1,2,3,4,5", dumi("{'repeat':'weekday'}", "").get("date"));
        assertEquals("5", dumi("{'hour':'8','repeat':'day'}", "").get("date_type"));
        HashMap weekend = dumi("{'special_day':'weekend','repeat':'week','week':'1'}", "");
        assertEquals("4", weekend.get("date_type"));
        assertEquals("6,7", weekend.get("date"));
        assertEquals("lunar", dumi("{'day':'1','special_calendar':'lunar'}", "").get("cmd"));
    }

    @Test
    public void dumiCalendarTimeAndDate() throws Exception {
        HashMap once = dumi("{'hour':'7','minute':'30','apm':'pm'}", "");
        // pm adds 12 hours, so 7:30 pm gives 19:30:00. With no repeat the result is date_type 0
        // with cmd add and no date.
        assertEquals("19:30:00", once.get("time"));
        assertEquals("0", once.get("date_type"));
        assertEquals("add", once.get("cmd"));
        assertNull(once.get("date"));

        long seconds = 1781568000L;
        // remind_time_data is in seconds, so the expected date is that value times 1000 in the
        // local zone.
        HashMap dated = dumi("{'hour':'8'}", ",'remind_time_data':'" + seconds + "'");
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(seconds * 1000)), dated.get("date"));

        // The top-level time, in seconds, becomes svrtime, formatted with both date and time.
        HashMap withTime = NlpParserUtil.parseCalendarResultFormDumi("{\"time\":\"1797387102\",\"result\":{\"nlu\":{\"slots\":{}}}}");
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new java.util.Date(1797387102000L)), withTime.get("svrtime"));
    }
}
