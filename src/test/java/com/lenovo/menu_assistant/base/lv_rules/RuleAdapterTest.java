package com.lenovo.menu_assistant.base.lv_rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lenovo.menu_assistant.base.TestModule;
import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_nlp.Nlp;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RuleAdapterTest {
    static final String RULES = "<nlp>"
            + "<slot name=\"$contact\">张三|李四</slot>"
            + "<rule type=\"call\" name=\"call\" id=\"1\">打电话给{$contact}</rule>"
            + "<rule type=\"sms\" name=\"sms\" id=\"2\">发短信给{$contact}说{content}</rule>"
            + "<rule type=\"search\" name=\"search\" id=\"3\">搜索{keyword}</rule>"
            + "</nlp>";

    private RuleFormater formater;

    @Before
    public void setUp() throws Exception {
        System.setProperty("lasf.server.url", "http://127.0.0.1:1");
        System.setProperty("sogou.engine.url", "http://127.0.0.1:1/sogou?query=");
        Application app = RuntimeEnvironment.getApplication();
        DataPersistence.init(app);
        formater = new RuleFormater(app, TestModule.table());
        Nlp nlp = Nlp.parse(new ByteArrayInputStream(RULES.getBytes(StandardCharsets.UTF_8)));
        formater.addAdapter(new RuleAdapter(app, nlp));
    }

    /** parseModule refuses the main thread, so it runs on a worker as the app calls it. */
    static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private TestModule local(String query) throws Exception {
        return (TestModule) offMain(() -> {
            IModule module = formater.parseModule(0, query);
            return module instanceof TestModule && RuleFormater.adapter instanceof RuleAdapter ? module : null;
        });
    }

    @Test
    public void localRulesPickTheModuleWithItsSlots() throws Exception {
        TestModule call = local("打电话给张三");
        assertTrue(call instanceof TestModule.Call);
        assertEquals("张三", call.params.get("$contact"));

        TestModule sms = local("发短信给李四说晚上好");
        assertTrue(sms instanceof TestModule.Sms);
        assertEquals("李四", sms.params.get("$contact"));
        assertEquals("晚上好", sms.params.get("content"));

        assertNull(offMain(() -> formater.parseModule(0, "今天天气怎么样")));
    }
}
