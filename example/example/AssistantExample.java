/*
 * Drives one short end-to-end run under Robolectric. Canned HTTP and message-engine replies are
 * registered first, then a rule formatter is built from a module map, a local rule adapter and a
 * cloud adapter. A recognizer then turns a synthetic tone into a queued transcript. That
 * transcript and two fixed queries each go through parseModule in modes 1 and 0, and the chosen
 * module and adapter are printed. The formatter and server are torn down only after all six
 * parses.
 */
package example;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.duersdk.message.MessageEngine;
import com.baidu.duersdk.voice.VoiceInterface;
import com.baidu.speech.easr.Microphone;
import com.baidu.speech.easr.VREngineWrapperDumi;
import com.lenovo.menu_assistant.base.lv_module.IModule;
import com.lenovo.menu_assistant.base.lv_nlp.Nlp;
import com.lenovo.menu_assistant.base.lv_rules.DumiAdapter;
import com.lenovo.menu_assistant.base.lv_rules.LasfCloudAdapter;
import com.lenovo.menu_assistant.base.lv_rules.RuleAdapter;
import com.lenovo.menu_assistant.base.lv_rules.RuleFormater;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * The app's part in one short run: speech to text, then text to a module, with the outside
 * services answered by the stand-ins. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AssistantExample {

    /** The app's module: it keeps what the library sets. */
    public static class Module implements IModule {
        /**
         * A sorted map, so the printed parameters always come out in key order whatever order the
         * library set them in.
         */
        final TreeMap<String, String> params = new TreeMap<>();

        /**
         * A later value for the same key replaces the earlier one, and returning this lets calls
         * be chained.
         */
        public IModule resetParm(String key, String value) {
            params.put(key, value);
            return this;
        }

        public boolean isRecommended() {
            return true;
        }

        public void isRecommended(boolean failed) {
        }

        /**
         * Removes the raw reply kept under dataObj from the map itself before printing, so the
         * line shows only the other parameters and the key is gone afterwards.
         */
        public String toString() {
            params.remove("dataObj");
            return getClass().getSimpleName() + " " + params;
        }
    }

    /**
     * Three empty subclasses let the map in run bind each rule type to its own class, and the
     * printed simple name then shows which type was chosen.
     */
    public static class Call extends Module {}
    public static class Chat extends Module {}
    public static class Weather extends Module {}

    /**
     * One slot of two names and one call rule that uses it, parsed by Nlp.parse for the local
     * RuleAdapter.
     */
    static final String RULES = "<nlp><slot name=\"$contact\">张三|李四</slot>"
            + "<rule type=\"call\" name=\"call\" id=\"1\">打电话给{$contact}</rule></nlp>";
    static final String WEATHER_XML = "<weather><day><date>2026-12-16</date><low>-3</low><high>5</high></day></weather>";

    @Test
    public void run() throws Exception {
        LocalServer server = new LocalServer(Files.createTempDirectory("lasf").toFile());
        server.useForAll();
        System.out.println("stand-in server: " + server.url());
        // All replies are registered before the formatter or recognizer exists, so every later
        // request already finds its answer.
        server.answer("/lasf/nlp", "打电话给张三", "{\"focus\":\"contacts\",\"opration\":\"call\",\"object\":[{\"name\":\"张三\"},{\"name\":\"张珊\"}]}");
        server.answer("/sogou", "长城有多长", "{\"final_result\":[{\"contentRespStat\":0,\"result_type\":\"text\",\"result_name\":\"answer\",\"answer\":\"约两万公里\",\"description\":\"百科-百科\"}]}");
        server.answer("/sogou", "北京天气", "{\"final_result\":[{\"contentRespStat\":0,\"result_type\":\"xml\",\"result_name\":\"weather\",\"description\":\"天气-天气\",\"place\":\"北京\",\"weather\":\"" + WEATHER_XML + "\"}]}");
        MessageEngine.setReply("长城有多长", "{\"result\":{\"bot_id\":\"kg\",\"nlu\":{\"domain\":\"kg\",\"intent\":\"kg\"},\"speech\":{\"content\":\"两万一千公里\"}}}");
        // The weather reply's time field is the current Unix time in seconds, taken when the test
        // runs.
        MessageEngine.setReply("北京天气", "{\"time\":\"" + System.currentTimeMillis() / 1000 + "\",\"result\":{\"bot_id\":\"duer_weather\",\"nlu\":{\"domain\":\"duer_weather\",\"slots\":{\"time\":\"2026-12-16\"}},\"resource\":{\"data\":{\"city\":\"北京\"}}}}");

        Application app = RuntimeEnvironment.getApplication();
        DataPersistence.init(app);
        // Keys are rule types: the rule with type="call" in RULES, for example, resolves to Call.
        HashMap<String, Class<? extends IModule>> modules = new HashMap<>();
        modules.put("call", Call.class);
        modules.put("chat", Chat.class);
        modules.put("weather", Weather.class);
        RuleFormater formater = new RuleFormater(app, modules);
        formater.addAdapter(new RuleAdapter(app, Nlp.parse(new ByteArrayInputStream(RULES.getBytes(StandardCharsets.UTF_8)))));
        formater.addAdapter(new LasfCloudAdapter(app));

        VoiceInterface.addUtterance("打电话给张三", null);
        // A 1500 ms tone then 2000 ms of silence at 16000 Hz, which is 48000 tone bytes followed
        // by 64000 zero bytes.
        Microphone.play(Microphone.speechThenSilence(1500, 2000, 16000), 16000);
        // A one-element array lets the anonymous listener hand back the transcript, since a
        // captured local must be effectively final.
        final String[] transcript = new String[1];
        // Counted down by whichever of onResults or onError arrives, so the wait below ends on
        // either outcome.
        final CountDownLatch done = new CountDownLatch(1);
        VREngineWrapperDumi recognizer = new VREngineWrapperDumi(app);
        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle params) { System.out.println("recognizer: onReadyForSpeech"); }
            public void onBeginningOfSpeech() { System.out.println("recognizer: onBeginningOfSpeech"); }
            public void onRmsChanged(float rmsdB) { }
            public void onBufferReceived(byte[] buffer) { }
            public void onEndOfSpeech() { System.out.println("recognizer: onEndOfSpeech"); }
            public void onPartialResults(Bundle partialResults) { }
            public void onEvent(int eventType, Bundle params) { }

            public void onError(int error) {
                System.out.println("recognizer: onError " + error);
                done.countDown();
            }

            public void onResults(Bundle results) {
                transcript[0] = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
                System.out.println("recognizer: onResults " + transcript[0]);
                done.countDown();
            }
        });
        recognizer.startListening(new Intent(), false);
        // A timeout does not throw: await just returns false, transcript[0] stays null, and that
        // null is then passed on as the first query.
        done.await(20, TimeUnit.SECONDS);
        recognizer.destroy();

        DumiAdapter.setDmRecogFlag(false);
        // Three queries times two modes make six parseModule calls, each printed with the adapter
        // that handled it.
        for (String query : new String[]{transcript[0], "长城有多长", "北京天气"}) {
            for (int mode : new int[]{1, 0}) {
                // Each parse runs on a new single-thread executor while this thread blocks in
                // get(), which rethrows any failure as an ExecutionException.
                IModule module = Executors.newSingleThreadExecutor().submit(() -> formater.parseModule(mode, query)).get();
                // RuleFormater.adapter is a static field read just after the call; when it is
                // null, "none" is printed.
                String by = RuleFormater.adapter == null ? "none" : RuleFormater.adapter.getClass().getSimpleName();
                System.out.println("parseModule(" + mode + ", " + query + ") by " + by + ": " + module);
            }
        }
        formater.unInit();
        server.stop();
    }
}
