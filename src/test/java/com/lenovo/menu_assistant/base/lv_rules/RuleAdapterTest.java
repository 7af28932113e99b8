/*
 * A RuleAdapter is built from an XML rule set and checked against queries. Braces with $ match
 * only words from a <slot> list, while plain braces capture free text. Search keywords can be
 * filtered out. Contact words act as regex patterns, while other slot words are escaped. A stored
 * or server NLP result can replace the contact. An accessibility rule only matches when a
 * preference allows it. addRules adds the adapter to the base class's formater, so parse(0, ...)
 * reaches it.
 */
package com.lenovo.menu_assistant.base.lv_rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import com.lenovo.menu_assistant.base.EngineTestBase;
import com.lenovo.menu_assistant.base.TestModule;
import com.lenovo.menu_assistant.base.lv_nlp.Nlp;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

public class RuleAdapterTest extends EngineTestBase {
    /**
     * 'A.B' and 'C.D' are in different slots so that one test can compare how contact and app
     * words are matched.
     */
    static final String RULES = "<nlp>"
            + "<slot name=\"$contact\">张三|李四|A.B</slot>"
            + "<slot name=\"$app\">微信|C.D</slot>"
            + "<rule type=\"call\" name=\"call\" id=\"1\">打电话给{$contact}</rule>"
            + "<rule type=\"sms\" name=\"sms\" id=\"2\">发短信给{$contact}说{content}</rule>"
            + "<rule type=\"search\" name=\"search\" id=\"3\">搜索{keyword}</rule>"
            + "<rule type=\"launch_app\" name=\"open\" id=\"4\">打开{$app}</rule>"
            + "<rule type=\"accessibilityOperation\" name=\"wx\" id=\"5\">用微信{action}</rule>"
            + "</nlp>";

    @Before
    public void addRules() throws Exception {
        // JUnit runs the superclass @Before first, so formater already exists when the adapter is
        // added.
        Nlp nlp = Nlp.parse(new ByteArrayInputStream(RULES.getBytes(StandardCharsets.UTF_8)));
        formater.addAdapter(new RuleAdapter(app, nlp));
    }

    @Test
    public void localRulesPickTheModuleWithItsSlots() throws Exception {
        TestModule call = parse(0, "打电话给张三");
        assertEquals("call", TestModule.typeOf(call));
        assertEquals("张三", call.params.get("$contact"));
        assertSame(RuleAdapter.class, RuleFormater.adapter.getClass());

        TestModule sms = parse(0, "发短信给李四说晚上好");
        assertEquals("sms", TestModule.typeOf(sms));
        assertEquals("李四", sms.params.get("$contact"));
        assertEquals("晚上好", sms.params.get("content"));

        assertEquals("天安门", parse(0, "搜索天安门").params.get("keyword"));
        assertNull(parse(0, "今天天气怎么样"));
    }

    @Test
    public void ruleWithASlotMissingFromTheTableMatchesNothingAndTheOthersStillWork() throws Exception {
        // The extra rule refers to $place, which has no <slot> list.
        String rules = RULES.replace("</nlp>", "<rule type=\"map\" name=\"map\" id=\"6\">去{$place}</rule></nlp>");
        RuleAdapter adapter = new RuleAdapter(app, Nlp.parse(new ByteArrayInputStream(rules.getBytes(StandardCharsets.UTF_8))));
        // The direct adapter call skips the formater and its worker thread.
        assertEquals("张三", ((TestModule) adapter.parseModule("打电话给张三")).params.get("$contact"));
        assertNull(adapter.parseModule("去北京"));
    }

    @Test
    public void searchWhoseKeywordStartsWithAFilterWordGivesNone() throws Exception {
        assertNull(parse(0, "搜索我们的歌"));
        assertNull(parse(0, "搜索5号线"));
    }

    @Test
    public void contactWordsActAsPatternsOtherSlotsAreEscaped() throws Exception {
        // The contact word is used as a pattern, so its dot matches 'x'. The app word is escaped,
        // so only the literal dot matches.
        assertEquals("AxB", parse(0, "打电话给AxB").params.get("$contact"));
        assertEquals("C.D", parse(0, "打开C.D").params.get("$app"));
        assertNull(parse(0, "打开CxD"));
    }

    @Test
    public void storedNlpResultReplacesTheContact() throws Exception {
        // The empty name is dropped, and the remaining two names are joined with a bar.
        DataPersistence.setStringData("lasf_nlp",
                j("{'result':{'focus':'contacts','opration':'call','object':[{'name':'张三'},{'name':''},{'name':'张珊'}]}}"));
        assertEquals("张三|张珊", parse(0, "打电话给张三").params.get("$contact"));

        // A stored result whose focus is not contacts leaves the slot word from the query
        // unchanged.
        DataPersistence.setStringData("lasf_nlp", j("{'result':{'focus':'weather','opration':'query'}}"));
        assertEquals("李四", parse(0, "打电话给李四").params.get("$contact"));
    }

    @Test
    public void serverNlpResultInItsFlatShapeReplacesTheContact() throws Exception {
        // The server's reply is flat: contacts sit under object rather than under result.object.
        server.answer("/lasf/nlp", "发短信给李四说晚上好",
                j("{'focus':'message','opration':'send','object':{'contacts':[{'name':'李四'},{'name':'李斯'}],'content':'晚上好'}}"));
        TestModule sms = parse(0, "发短信给李四说晚上好");
        assertEquals("李四|李斯", sms.params.get("$contact"));
        assertEquals("晚上好", sms.params.get("content"));
    }

    @Test
    public void accessibilityRuleNeedsItsPreference() throws Exception {
        assertNull(parse(0, "用微信发红包"));
        // commit() writes synchronously, so the next parse sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isNeedAccessibility", true).commit();
        TestModule module = parse(0, "用微信发红包");
        assertEquals("accessibilityOperation", TestModule.typeOf(module));
        // app is taken from the rule's fixed word, and action from the capture.
        assertEquals("微信", module.params.get("app"));
        assertEquals("发红包", module.params.get("action"));
    }
}
