/*
 * RuleFormater.parseModule is driven through each engine with prepared replies: the LASF cloud
 * NLP, Duer (from stored results and from live MessageEngine replies), Wenwen through
 * SpeechClient, and Sogou through the server's /sogou path. Several engines are also run together.
 * Each test checks the module type, the parameters the module carries, and which adapter the
 * static RuleFormater.adapter was left at. Detail parsers such as parseTrip2JSon are then called
 * on that adapter. Other tests cover late or missing replies, nluQueryTest's raw replies and its
 * stop, the weather, joke and music helpers, and idle teardown followed by rebuild.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.duersdk.message.MessageEngine;
import com.lenovo.menu_assistant.base.EngineTestBase;
import com.lenovo.menu_assistant.base.TestModule;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.mobvoi.speech.SpeechClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class EnginesTest extends EngineTestBase {
    /**
     * The top-level time is in seconds. duerEnginePicksTheModule expects nowDate to be that time
     * times 1000, formatted in the local zone. It expects date to be the first of the
     * comma-separated values in the time slot.
     */
    static final String DUMI_WEATHER = "{'time':'1781568000','result':{'bot_id':'duer_weather','nlu':{'domain':'duer_weather',"
            + "'intent':'weather','slots':{'time':'2026-12-16,2026-12-17'}},'speech':{'content':'北京今天晴'},"
            + "'resource':{'data':{'city':'北京','pm25':'35','weather_info':[{'temp':'5℃~-3℃','time':'周三 12月16日'}]}}}}";
    /**
     * Only the middle pageData entry holds a day, and the two outer entries are empty objects.
     * queryTime here is in milliseconds.
     */
    static final String WENWEN_WEATHER = "{'domain':'public.weather','query':'北京天气','queryTime':'1781568000000',"
            + "'clientData':{'data':{'params':{'tts':'北京晴','queryDate':{'location':'北京','pm25':'40'},'pageData':[{},"
            + "{'minTemp':'-3','maxTemp':'5','dateTime':'1781568000000','weekDay':'周三','weather':'晴','weatherNight':'多云','windDir':'北风'},{}]}}}}";

    static String sogou(String entry) {
        // This wraps one entry, with contentRespStat 0, in a final_result array. For example,
        // sogou("'a':'b'") gives {"final_result":[{"contentRespStat":0,"a":"b"}]}.
        return j("{'final_result':[{'contentRespStat':0," + entry + "}]}");
    }

    /**
     * The weather field is XML carried inside a JSON string.
     */
    static final String SOGOU_WEATHER = sogou("'result_type':'xml','result_name':'weather','description':'天气-天气','place':'北京',"
            + "'weather':'<weather><url>http://w.example/1</url><day><date>2026-12-16</date><low>-3</low><high>5</high>"
            + "<description>晴</description><wind>北风</wind></day></weather>'");
    /**
     * music_recommend is the text 'null', which musicList expects to come back as an empty string.
     */
    static final String SOGOU_MUSIC = sogou("'result_name':'music','description':'音乐-歌曲','musician':'周杰伦','music':'晴天',"
            + "'music_cmd':'play','music_recommend':'null'");

    @Test
    public void cloudNlpPicksTheModule() throws Exception {
        // Adding this adapter is what lets mode 0 consult the cloud NLP.
        formater.addAdapter(new LasfCloudAdapter(app));
        // A stored lasf_nlp result is used before the server is asked, and its two object names
        // are joined with a bar.
        DataPersistence.setStringData("lasf_nlp", j("{'result':{'focus':'contacts','opration':'call','object':[{'name':'张三'},{'name':'张珊'}]}}"));
        TestModule call = parse(0, "打给张三");
        assertEquals("call", TestModule.typeOf(call));
        assertEquals("张三|张珊", call.params.get("$contact"));
        // This second read drains the stored result, so the queries below get the server's
        // /lasf/nlp answers.
        DataPersistence.getStringData("lasf_nlp", null);

        // The server answers per exact query text. The object shapes differ by focus: an array of
        // names, an object with contacts and content, or a plain string for chat.
        server.answer("/lasf/nlp", "给10086发短信", j("{'focus':'message','opration':'send','object':{'contacts':[{'name':'移动','number':'10086'}],'content':'查话费'}}"));
        server.answer("/lasf/nlp", "给李四李斯发短信", j("{'focus':'message','opration':'send','object':{'contacts':[{'name':'李四'},{'name':'李斯'}],'content':'好'}}"));
        server.answer("/lasf/nlp", "打开微信", j("{'focus':'app','opration':'list','object':[{'name':'微信'}]}"));
        server.answer("/lasf/nlp", "打开百度网站", j("{'focus':'was','opration':'web','object':[{'name':'百度','url':'http://www.baidu.example'}]}"));
        server.answer("/lasf/nlp", "我下周日有什么安排", j("{'focus':'reminder','opration':'reminder_query','semantic':{'intent':{'focusDate':'2026-12-20'}}}"));
        server.answer("/lasf/nlp", "你好", j("{'focus':'all','opration':'chat','object':'你好呀'}"));

        TestModule sms = parse(0, "给10086发短信");
        assertEquals("10086", sms.params.get("number"));
        assertEquals("查话费", sms.params.get("content"));
        assertEquals("李四|李斯", parse(0, "给李四李斯发短信").params.get("$contact"));
        assertEquals("微信", parse(0, "打开微信").params.get("$app"));
        TestModule browser = parse(0, "打开百度网站");
        assertEquals("browser", TestModule.typeOf(browser));
        // The browser module's dataObj wraps the url as the name of the first final_result entry.
        assertEquals("http://www.baidu.example", new JSONObject(browser.params.get("dataObj")).getJSONArray("final_result").getJSONObject(0).getString("name"));
        TestModule calendar = parse(0, "我下周日有什么安排");
        // The calendar dataObj is parsed by whichever adapter produced it, and focusDate comes
        // back as date.
        assertEquals("2026-12-20", RuleFormater.adapter.parseCalendarResult(calendar.params.get("dataObj")).get("date"));
        TestModule chat = parse(0, "你好");
        assertEquals("chat", TestModule.typeOf(chat));
        assertEquals("你好呀", chat.params.get("answer"));
        assertSame(LasfCloudAdapter.class, RuleFormater.adapter.getClass());
    }

    /**
     * This stores the reply and parses in mode 1. With the flag set in setUpEngines, Duer reads
     * the stored reply instead of asking MessageEngine.
     */
    private TestModule dumiStored(String query, String reply) throws Exception {
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j(reply));
        return parse(1, query);
    }

    @Test
    public void duerEnginePicksTheModule() throws Exception {
        TestModule weather = dumiStored("今天天气", DUMI_WEATHER);
        assertEquals("weather", TestModule.typeOf(weather));
        assertEquals("2026-12-16", weather.params.get("date"));
        assertEquals("北京", weather.params.get("city"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(1781568000000L)), weather.params.get("nowDate"));
        assertSame(DumiAdapter.class, RuleFormater.adapter.getClass());

        // Replies in the remind domain are split by their slots: remind_type clock gives alarm,
        // and event_title gives calendar.
        assertEquals("alarm", TestModule.typeOf(dumiStored("明天七点叫我",
                "{'result':{'bot_id':'remind','nlu':{'domain':'remind','intent':'remind','slots':{'remind_type':'clock'}}}}")));
        assertEquals("calendar", TestModule.typeOf(dumiStored("提醒我开会",
                "{'result':{'bot_id':'remind','nlu':{'domain':'remind','intent':'remind','slots':{'event_title':'开会'}}}}")));
        // A kg reply carries its speech content as answer. The time domain maps to chat, and an
        // unknown domain gives no module.
        TestModule kg = dumiStored("长城多长", "{'result':{'bot_id':'kg','nlu':{'domain':'kg','intent':'kg'},'speech':{'content':'两万多公里'}}}");
        assertEquals("两万多公里", kg.params.get("answer"));
        TestModule time = dumiStored("几点了", "{'result':{'bot_id':'t','nlu':{'domain':'time','intent':'time'},'speech':{'content':'十点'}}}");
        assertEquals("chat", TestModule.typeOf(time));
        assertNull(dumiStored("随便说说", "{'result':{'bot_id':'x','nlu':{'domain':'other','intent':'other'}}}"));

        // With the flag off, the query goes to MessageEngine, and setReply supplies the answer for
        // this exact text.
        DumiAdapter.setDmRecogFlag(false);
        MessageEngine.setReply("周杰伦的歌", j("{'result':{'bot_id':'music','nlu':{'domain':'audio.music','slots':{'singer':'周杰伦','song':'晴天'}}}}"));
        TestModule music = parse(1, "周杰伦的歌");
        assertEquals("music", TestModule.typeOf(music));
        assertEquals("周杰伦", RuleFormater.adapter.parseMusic2JsonObj(music.params.get("dataObj")).getString("singer"));
        // A reply that is not in time gives no module, not the module of the query before, and
        // when it comes in late it is not taken for the next query.
        MessageEngine.hold();
        // An array lets the lambda write its result. "unset" tells a null result apart from a
        // thread that never assigned anything.
        Object[] late = {"unset"};
        Thread slow = new Thread(() -> late[0] = formater.parseModule(1, "周杰伦的歌"));
        slow.start();
        // The loop spins until the worker is in a timed wait for the held reply. Interrupting it
        // there ends the wait early, as a timeout would.
        while (slow.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        slow.interrupt();
        slow.join();
        // Releasing lets the held reply arrive after the worker gave up. The next query must not
        // receive it.
        MessageEngine.release();
        assertNull(late[0]);
        assertNull(parse(1, "没有回答的问题"));
    }

    @Test
    public void wenwenEnginePicksTheModule() throws Exception {
        // Answers are keyed by the exact query text passed to parse.
        SpeechClient.setAnswer("北京天气", j(WENWEN_WEATHER));
        SpeechClient.setAnswer("去天安门", j("{'domain':'public.navigation','query':'去天安门','clientAction':{'action':'nav'},'states':{'inform':{'to':'天安门::poi'}}}"));
        SpeechClient.setAnswer("从西单去天安门", j("{'domain':'public.navigation','query':'从西单去天安门','clientAction':{'action':'nav'},'states':{'inform':{'from':'西单','to':'天安门'}}}"));
        SpeechClient.setAnswer("今天限行吗", j("{'domain':'public.xianxing','query':'今天限行吗','clientData':{'data':{'params':{'tts':'今天限行1和6'}}}}"));
        SpeechClient.setAnswer("现在几点", j("{'domain':'public.current_time','query':'现在几点','clientData':{'data':{'params':{'tts':'十点整'}}}}"));

        TestModule weather = parse(5, "北京天气");
        assertEquals("weather", TestModule.typeOf(weather));
        assertEquals("北京", weather.params.get("city"));
        assertSame(WenwenAdapter.class, RuleFormater.adapter.getClass());
        // With only a destination, from falls back to the fixed current-location text and the
        // ::poi suffix is dropped from to.
        TestModule map = parse(5, "去天安门");
        assertEquals("我的位置", map.params.get("from"));
        assertEquals("天安门", map.params.get("to"));
        assertEquals("西单", parse(5, "从西单去天安门").params.get("from"));
        // xianxing is not a module type of its own here. It comes back with rule_type chat and the
        // tts text as answer.
        TestModule xianxing = parse(5, "今天限行吗");
        assertEquals("chat", xianxing.params.get("rule_type"));
        assertEquals("今天限行1和6", xianxing.params.get("answer"));
        assertEquals("十点整", parse(5, "现在几点").params.get("answer"));

        // A search with no answer in time gives no module and no raw answer of an earlier one.
        WenwenAdapter wenwen = (WenwenAdapter) RuleFormater.adapter;
        Object[] late = {"unset"};
        Thread slow = new Thread(() -> late[0] = wenwen.parseModule("没有回答的问题"));
        slow.start();
        while (slow.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        slow.interrupt();
        slow.join();
        assertNull(late[0]);
        // The test waits for the "wenwen search" thread to end, so its late result is handled
        // before requestNLU checks that nothing was kept.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "wenwen search".equals(t.getName()))) {
            Thread.sleep(20);
        }
        assertNull(wenwen.requestNLU("没有回答的问题"));
    }

    @Test
    public void sogouEnginePicksTheModule() throws Exception {
        // The first entry has contentRespStat 1 and is skipped, so the answer comes from the entry
        // with status 0.
        server.answer("/sogou", "讲个故事", j("{'final_result':[{'contentRespStat':1,'result_type':'text','result_name':'answer','answer':'不对'},"
                + "{'contentRespStat':0,'result_type':'text','result_name':'answer','answer':'从前有座山','description':'闲聊-故事'}]}"));
        server.answer("/sogou", "北京天气", SOGOU_WEATHER);
        TestModule chat = parse(0, "讲个故事");
        assertEquals("chat", TestModule.typeOf(chat));
        assertEquals("从前有座山", chat.params.get("answer"));
        assertSame(SougouAdapter.class, RuleFormater.adapter.getClass());
        TestModule weather = parse(0, "北京天气");
        assertEquals("weather", TestModule.typeOf(weather));
        // The whole reply is re-serialised as dataObj. Comparing against a JSONObject built from
        // the same text keeps the key order alike.
        assertEquals(new JSONObject(SOGOU_WEATHER).toString(), weather.params.get("dataObj"));
        assertNull(parse(0, "引擎不懂的话"));
    }

    @Test
    public void severalEnginesChooseTheRecommendedModule() throws Exception {
        SpeechClient.setAnswer("北京天气", j(WENWEN_WEATHER));
        // In mode 2, Duer gives a kg reply (chat) and Wenwen gives weather, and the chat from Duer
        // is returned.
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j("{'result':{'bot_id':'kg','nlu':{'domain':'kg','intent':'kg'},'speech':{'content':'晴'}}}"));
        assertEquals("chat", TestModule.typeOf(parse(2, "北京天气")));
        assertSame(DumiAdapter.class, RuleFormater.adapter.getClass());

        // When both engines give weather, the returned module has recommended set false and the
        // adapter left is Wenwen's.
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j(DUMI_WEATHER));
        TestModule weather = parse(2, "北京天气");
        assertFalse(weather.isRecommended());
        assertSame(WenwenAdapter.class, RuleFormater.adapter.getClass());

        // An engine whose parse throws counts as done with no module.
        server.answer("/sogou", "北京天气", j("{'final_result':['天气']}"));
        // The 15-second bound checks that a throwing engine does not hold up the answer from the
        // others.
        Future<Object> query = Executors.newSingleThreadExecutor().submit(() -> formater.parseModule(2, "北京天气"));
        assertEquals("weather", TestModule.typeOf((TestModule) query.get(15, TimeUnit.SECONDS)));
        assertSame(WenwenAdapter.class, RuleFormater.adapter.getClass());
    }

    @Test
    public void rawRepliesOfAllEngines() throws Exception {
        MessageEngine.setReply("北京天气", j(DUMI_WEATHER));
        SpeechClient.setAnswer("北京天气", j(WENWEN_WEATHER));
        server.answer("/sogou", "北京天气", SOGOU_WEATHER);
        // Raw replies come back keyed "dumi", "sg" and "wenwen".
        Map<String, String> raw = formater.nluQueryTest("北京天气");
        assertEquals("北京", new JSONObject(raw.get("dumi")).getJSONObject("result").getJSONObject("resource").getJSONObject("data").getString("city"));
        assertEquals(new JSONObject(SOGOU_WEATHER).toString(), raw.get("sg"));
        assertEquals("public.weather", new JSONObject(raw.get("wenwen")).getString("domain"));

        // The Duer reply is held back, so its worker waits until stopNLUQuery cuts it short.
        MessageEngine.hold();
        Future<Map<String, String>> stopped = Executors.newSingleThreadExecutor().submit(() -> formater.nluQueryTest("北京天气"));
        // The loop polls until the thread named "dumi" is in a timed wait for its held reply.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> "dumi".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING)) {
            Thread.sleep(20);
        }
        formater.stopNLUQuery();
        // Only the Duer wait is cut short, so the Sogou and Wenwen replies are still present.
        raw = stopped.get(5, TimeUnit.SECONDS);
        MessageEngine.release();
        assertEquals(new JSONObject(SOGOU_WEATHER).toString(), raw.get("sg"));
        assertEquals("public.weather", new JSONObject(raw.get("wenwen")).getString("domain"));

        // The held reply comes in late; a later query whose send fails does not get it.
        while (DataPersistence.getStringDataNoDel("BDOnlineRequestNLUResultDumi", "").isEmpty()) {
            Thread.sleep(20);
        }
        assertNull(formater.nluQueryTest("没有回答的问题").get("dumi"));
    }

    @Test
    public void weatherCardThenThrottled() throws Exception {
        server.answer("/sogou", "今天的天气", SOGOU_WEATHER);
        // Both calls use the Sogou reply for the fixed query text. The card's weatherarray comes
        // from the XML day entries.
        JSONObject card = offMain(() -> formater.updateWeatherCard(0, true));
        assertEquals("北京", card.getString("city"));
        assertEquals("-3", card.getJSONArray("weatherarray").getJSONObject(0).getString("low"));
        assertEquals("Data from Sogou", card.getString("datasrc"));
        assertFalse(offMain(() -> formater.updateWeatherCard(0, false)).getBoolean("isUpdateTimeMatch"));
    }

    @Test
    public void jokeCard() throws Exception {
        server.answer("/sogou", "来一个笑话", sogou("'result_type':'text','result_name':'joke','joke':'一个笑话','description':'笑话-笑话'"));
        // The card is just the joke text from the entry.
        assertEquals("一个笑话", offMain(() -> formater.updateJokeCard(0)));
    }

    @Test
    public void musicList() throws Exception {
        server.answer("/sogou", "播放周杰伦的晴天", SOGOU_MUSIC);
        // The map holds the entry's musician and music fields.
        HashMap music = offMain(() -> formater.requestMusicList(0, "播放周杰伦的晴天"));
        assertEquals("周杰伦", music.get("musician"));
        assertEquals("晴天", music.get("music"));
        assertEquals("", music.get("music_recommend"));
    }

    @Test
    public void moduleDetails() throws Exception {
        // The Duer universal_search domain with intent baike becomes a baike module. Title,
        // summary and url come from the first item of the first view's list.
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j("{'result':{'bot_id':'b','nlu':{'domain':'universal_search','intent':'baike'},"
                + "'views':[{'list':[{'title':'长城','summary':'古代军事工程','url':'http://baike.example/cc'}]}]}}"));
        TestModule baikeModule = parse(1, "长城");
        JSONObject baike = RuleFormater.adapter.parseBaike2JsonObj(baikeModule.params.get("dataObj"));
        assertEquals("长城", baike.getString("title"));
        assertEquals("古代军事工程", baike.getString("summary"));
        assertEquals("http://baike.example/cc", baike.getString("url"));
        // Empty slots still give a music object, with tag as an empty string.
        assertEquals("", RuleFormater.adapter.parseMusic2JsonObj(j("{'se_query':'听歌曲','result':{'nlu':{'slots':{}}}}")).getString("tag"));

        // Domain '23' is read as a trip. The url comes from the second view's list, because the
        // first view is empty.
        DataPersistence.setStringData("BDOnlineEngineResultDumi", j("{'result':{'bot_id':'f','nlu':{'domain':'23','slots':{'start_point':'北京',"
                + "'end_point':'上海','start_time':'明天'}},'views':[{},{'list':[{'url':'http://flight.example/1'}]}]}}"));
        JSONObject trip = RuleFormater.adapter.parseTrip2JSon(parse(1, "明天北京到上海的航班").params.get("dataObj"));
        assertEquals("上海", trip.getString("end_point"));
        assertEquals("http://flight.example/1", trip.getString("url"));

        server.answer("/sogou", "明天北京到上海的火车", sogou("'result_name':'trip','description':'出行-列车','trip_from':'北京','trip_to':'上海'"));
        TestModule train = parse(0, "明天北京到上海的火车");
        // A Sogou trip reply becomes a flight module, and its trip_mode is read as train.
        assertEquals("flight", TestModule.typeOf(train));
        assertEquals("train", RuleFormater.adapter.parseTrip2JSon(train.params.get("dataObj")).getString("trip_mode"));
        // The weather XML has no day entry, but url is still read and city comes from place.
        server.answer("/sogou", "南京天气", j("{'final_result':[{'contentRespStat':1},{'contentRespStat':0,'result_type':'xml',"
                + "'result_name':'weather','description':'天气-天气','place':'南京','weather':'<weather><url>http://w.example/1</url></weather>'}]}"));
        JSONObject weather = RuleFormater.adapter.parseWeatherXML2JSonArray(parse(0, "南京天气").params.get("dataObj"));
        assertEquals("http://w.example/1", weather.getString("url"));
        assertEquals("南京", weather.getString("city"));
        server.answer("/sogou", "播放晴天", SOGOU_MUSIC);
        assertEquals("晴天", RuleFormater.adapter.parseMusicResult(parse(0, "播放晴天").params.get("dataObj")).get("music"));
    }

    @Test
    public void idleTeardownThenRebuild() throws Exception {
        server.answer("/sogou", "讲个故事", sogou("'result_type':'text','result_name':'answer','answer':'从前有座山','description':'闲聊-故事'"));
        assertEquals("chat", TestModule.typeOf(parse(0, "讲个故事")));
        assertTrue(formater.hasInited());
        // The test polls every 500 ms, for up to 60 s, until the formater tears itself down after
        // sitting idle.
        long deadline = System.currentTimeMillis() + 60000;
        while (formater.hasInited() && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertFalse(formater.hasInited());
        // The next parse rebuilds the formater, both after the idle teardown and after the
        // explicit unInit below.
        assertEquals("chat", TestModule.typeOf(parse(0, "讲个故事")));
        assertTrue(formater.hasInited());
        formater.unInit();
        assertFalse(formater.hasInited());
        assertEquals("从前有座山", parse(0, "讲个故事").params.get("answer"));
    }
}
