/*
 * Each engine test gets a fresh environment from this class. A temp directory is given to a
 * LocalServer that has useForAll called on it, stored engine results are drained, queued
 * MessageEngine and SpeechClient replies are reset, and a new RuleFormater is built from
 * TestModule's table. Subclasses then set replies and call parse, which runs parseModule on a
 * worker thread and casts the result. setUpEngines must run before anything touches formater.
 * tearDownEngines un-inits the formater and stops the server so the next test starts from nothing.
 */
package com.lenovo.menu_assistant.base;

import android.app.Application;

import com.baidu.duersdk.message.MessageEngine;
import com.lenovo.menu_assistant.base.lv_rules.DumiAdapter;
import com.lenovo.menu_assistant.base.lv_rules.RuleFormater;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.mobvoi.speech.SpeechClient;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Sets up what the app does (DataPersistence, a RuleFormater with its module table) with the
 * outside services answered by the stand-ins: the local server, the Duer and Wenwen services.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class EngineTestBase {
    protected Application app;
    protected LocalServer server;
    protected RuleFormater formater;
    protected File files;

    @Before
    public void setUpEngines() throws Exception {
        files = Files.createTempDirectory("lasf").toFile();
        server = new LocalServer(files);
        server.useForAll();
        app = RuntimeEnvironment.getApplication();
        DataPersistence.init(app);
        // Each key is read once so a result stored by an earlier test is not used by this one. The
        // tests peek with getStringDataNoDel when a value must stay in place.
        for (String key : new String[]{"lasf_nlp", "BDOnlineEngineResultDumi", "BDOnlineRequestNLUResultDumi",
                "WWOnlineRequestNLUResultwenwen"}) {
            DataPersistence.getStringData(key, null);
        }
        // Zeroing the last weather time means weatherCardThenThrottled's two calls are the only
        // updates that count.
        DataPersistence.setLongData("weather_lasttime", 0L);
        MessageEngine.clearReplies();
        // This undoes a MessageEngine.hold() that an earlier test may have left active, so replies
        // are delivered again.
        MessageEngine.release();
        SpeechClient.clearAnswers();
        // With this flag true, Duer queries read the reply stored under BDOnlineEngineResultDumi.
        // duerEnginePicksTheModule turns it off to go through MessageEngine instead.
        DumiAdapter.setDmRecogFlag(true);
        formater = new RuleFormater(app, TestModule.table());
    }

    @After
    public void tearDownEngines() {
        // unInit may also be called mid-test. idleTeardownThenRebuild shows that a later parse
        // builds the formater again.
        formater.unInit();
        server.stop();
    }

    /** JSON written with single quotes. */
    protected static String j(String text) {
        // Every single quote is swapped, so "{'a':'b'}" becomes {"a":"b"}. A literal apostrophe
        // can't be written through this.
        return text.replace('\'', '"');
    }

    /** RuleFormater refuses the main thread, so calls run on a worker as the app makes them. */
    protected static <T> T offMain(Callable<T> call) throws Exception {
        // get() blocks the test thread until the call ends and rethrows any failure wrapped in
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    protected TestModule parse(int mode, String query) throws Exception {
        // mode selects the engines. In these tests 1 reaches Duer, 5 reaches Wenwen, 2 reaches
        // several together, and 0 reaches the added adapters or Sogou. A null result passes the
        // cast unchanged.
        return (TestModule) offMain(() -> formater.parseModule(mode, query));
    }
}
