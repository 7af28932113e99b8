/*
 * Exercises the speech wrapper and its recorder end to end under Robolectric. Microphone supplies
 * the PCM, and VoiceInterface is queued with the text each session should return. A fresh wrapper
 * and Listener are made before every test. listen waits for the previous recorder thread to
 * finish, plays speech then silence, starts a session and blocks until one final callback. The
 * remaining tests cover sendVoiceData, cancel and destroy, little-endian output, contact upload,
 * and voice detection on one or two VREngineRecorder instances.
 */
package com.baidu.speech.easr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.baidu.duersdk.upload.UploadInterface;
import com.baidu.duersdk.voice.VoiceInterface;
import com.lenovo.menu_assistant.base.EngineTestBase;
import com.lenovo.menu_assistant.base.TestModule;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SpeechTest extends EngineTestBase {
    /**
     * Used both for the audio played or fed in and for the rate passed to the wrapper, so one 20
     * ms chunk is 640 bytes.
     */
    static final int RATE = 16000;
    /**
     * Stored with the utterance in the first test; its speech content is expected back as the chat
     * module's answer.
     */
    static final String DUER_KG = "{\"result\":{\"bot_id\":\"kg\",\"nlu\":{\"domain\":\"kg\",\"intent\":\"kg\"},\"speech\":{\"content\":\"两万多公里\"}}}";

    /** The app's RecognitionListener: keeps the callbacks in order. */
    static class Listener implements RecognitionListener {
        /**
         * Callbacks arrive on other threads, so the list is synchronized and text and error are
         * volatile.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted down by whichever final callback, results or error, comes first, so one Listener
         * serves exactly one session.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String text;
        volatile int error;

        public void onReadyForSpeech(Bundle params) { calls.add("ready"); }
        public void onBeginningOfSpeech() { calls.add("begin"); }
        public void onRmsChanged(float rmsdB) { }
        public void onBufferReceived(byte[] buffer) { }
        public void onEndOfSpeech() { calls.add("end"); }
        public void onPartialResults(Bundle partialResults) { }
        public void onEvent(int eventType, Bundle params) { }

        public void onError(int code) {
            error = code;
            calls.add("error");
            done.countDown();
        }

        public void onResults(Bundle results) {
            text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
            calls.add("results");
            done.countDown();
        }

        /**
         * Fails after 20 s and prints the callbacks seen so far, which shows where the session
         * stopped.
         */
        Listener await() throws InterruptedException {
            assertTrue("no final callback: " + calls, done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    private VREngineWrapperDumi wrapper;
    private Listener listener;

    @Before
    public void setUpSpeech() {
        // Clears any utterances left queued by an earlier test, which this test would otherwise
        // receive.
        VoiceInterface.clearUtterances();
        wrapper = new VREngineWrapperDumi(app);
        listener = new Listener();
        wrapper.setRecognitionListener(listener);
    }

    /** A new session can record only once the last one has let go of the microphone. */
    private static void awaitRecorderIdle() throws InterruptedException {
        // Polls every 20 ms for a thread named VR recorder thread for at most 5 s, then carries on
        // regardless; it never fails the test itself.
        long deadline = System.currentTimeMillis() + 5000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "VR recorder thread".equals(t.getName()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    private Listener listen(Intent intent) throws Exception {
        awaitRecorderIdle();
        // 800 ms of tone followed by 3 s of silence, so the session sees speech and then enough
        // quiet to reach end of speech.
        Microphone.play(Microphone.speechThenSilence(800, 3000, RATE), RATE);
        wrapper.startListening(intent, false);
        return listener.await();
    }

    private static Intent offline(int commandId) {
        // Offline sessions are chosen through the commandID extra; the tests use 1, 2 and 4.
        return new Intent().putExtra("commandID", commandId);
    }

    @Test
    public void onlineSpeechGivesTheTranscriptAndTheStoredDuerResult() throws Exception {
        VoiceInterface.addUtterance("长城有多长", DUER_KG);
        listen(new Intent());
        // The callback order is asserted exactly: ready, begin, end and then results, with no
        // error.
        assertEquals(List.of("ready", "begin", "end", "results"), listener.calls);
        assertEquals("长城有多长", listener.text);
        // Mode 1 parsing of the transcript must give a chat module whose answer is the speech
        // content of DUER_KG.
        TestModule chat = parse(1, listener.text);
        assertEquals("chat", TestModule.typeOf(chat));
        assertEquals("两万多公里", chat.params.get("answer"));
    }

    @Test
    public void offlineResultsLoseDigitsExceptForCommandFour() throws Exception {
        wrapper.setSlotContacts(new String[]{"张三"});
        wrapper.setSlotApps(new String[]{"微信"});
        wrapper.setSlotCommands(new String[]{"拍照"});
        wrapper.setSlotYesNo(new String[]{"是"}, new String[]{"不"});
        // The queued text ends in 2, and command 2 returns it without that digit; command 4
        // returns 1234 whole.
        VoiceInterface.addUtterance("打电话给张三2", null);
        assertEquals("打电话给张三", listen(offline(2)).text);

        // A new Listener is needed for the second session because the first one's latch is already
        // at zero and its calls list is already filled.
        listener = new Listener();
        wrapper.setRecognitionListener(listener);
        VoiceInterface.addUtterance("1234", null);
        assertEquals("1234", listen(offline(4)).text);
    }

    @Test
    public void nothingRecognisedIsAnError() throws Exception {
        // No utterance is queued, so the session has to end with error code 7 as its last
        // callback.
        listen(new Intent());
        assertEquals(7, listener.error);
        assertEquals("error", listener.calls.get(listener.calls.size() - 1));
    }

    @Test
    public void offlineErrorReplaysTheKeptAudioOnce() throws Exception {
        // A null utterance first and a real one second: the result is the second text, and
        // sSessions must show two sessions, the second non-empty and no longer than the first.
        VoiceInterface.addUtterance(null, null);
        VoiceInterface.addUtterance("打开蓝牙", null);
        assertEquals("打开蓝牙", listen(offline(1)).text);
        List<byte[]> sessions = new ArrayList<>(VoiceInterface.sSessions);
        assertEquals(2, sessions.size());
        assertTrue(sessions.get(1).length > 0 && sessions.get(1).length <= sessions.get(0).length);
    }

    @Test
    public void cancelEndsTheSessionWithoutCallbackAndDestroyAllowsANewOne() throws Exception {
        // A 20 s tone, so the session cannot reach end of speech on its own before cancel is
        // called.
        Microphone.play(Microphone.tone(20000, 8000, RATE), RATE);
        wrapper.startListening(new Intent(), false);
        long deadline = System.currentTimeMillis() + 10000;
        while (!listener.calls.contains("begin") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        wrapper.cancel();
        // After cancel, no final callback may arrive within 1 s. After destroy, the same wrapper
        // and the same Listener, whose latch is still at one, must run a new session.
        assertTrue(!listener.done.await(1, TimeUnit.SECONDS));
        wrapper.destroy();

        VoiceInterface.addUtterance("你好", null);
        assertEquals("你好", listen(new Intent()).text);
    }

    @Test
    public void givenAudioThroughSendVoiceData() throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        // The start-record callback signals when the wrapper is ready, and only then is audio fed
        // in through sendVoiceData.
        wrapper.setVREngineStartRecord(ready::countDown);
        VoiceInterface.addUtterance("放首歌", null);
        wrapper.startListen(new Intent(), false, VREngineWrapperDumi.VOICE_MODE_AUTO_REC);
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        sendInChunks(Microphone.speechThenSilence(600, 1000, RATE));
        assertEquals("放首歌", listener.await().text);
        assertEquals(List.of("ready", "begin", "end", "results"), listener.calls);

        listener = new Listener();
        wrapper.setRecognitionListener(listener);
        VoiceInterface.addUtterance("再来一首", null);
        // In touch mode the same audio gives no final callback by itself: the latch is still 1
        // after feeding and a pause, and the result arrives only after recognitionFinish.
        wrapper.startListen(new Intent(), false, VREngineWrapperDumi.VOICE_MODE_TOUCH);
        Thread.sleep(300);
        sendInChunks(Microphone.speechThenSilence(600, 1000, RATE));
        Thread.sleep(300);
        assertEquals(1, listener.done.getCount());
        wrapper.recognitionFinish();
        assertEquals("再来一首", listener.await().text);
    }

    /** 20 ms chunks at four times real time, as the app's own recorder would give them. */
    private void sendInChunks(byte[] pcm) throws InterruptedException {
        // Math.min trims the last chunk when the length is not a multiple of 640; here 19200 +
        // 32000 = 51200 bytes split into exactly 80 chunks.
        for (int i = 0; i < pcm.length; i += 640) {
            Thread.sleep(5);
            byte[] chunk = new byte[Math.min(640, pcm.length - i)];
            System.arraycopy(pcm, i, chunk, 0, chunk.length);
            wrapper.sendVoiceData(chunk, chunk.length, RATE);
        }
    }

    @Test
    public void procDataSendsLittleEndianBytes() throws Exception {
        java.io.File file = new java.io.File(files, "out.pcm");
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
            // Each short is written low byte first: 0x1234 gives 34 12, and -2 (0xFFFE) gives fe
            // ff.
            wrapper.ProcData(fos, new short[]{0x1234, -2}, 2);
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        assertEquals(List.of((byte) 0x34, (byte) 0x12, (byte) 0xfe, (byte) 0xff),
                List.of(bytes[0], bytes[1], bytes[2], bytes[3]));
    }

    @Test
    public void contactsUploadedOnceEach() throws Exception {
        UploadInterface.sReceived.clear();
        // Two contacts share one name, so three ext entries must come down to two distinct names
        // in one upload.
        JSONObject lasf = new JSONObject("{\"contacts\":[{\"ext\":[\"张三\",\"三哥\"]},{\"ext\":[\"张三\"]}]}");
        wrapper.uploadedContacts(new HashSet<>(), lasf);
        long deadline = System.currentTimeMillis() + 5000;
        // The upload arrives asynchronously, so the test polls for up to 5 s for the first
        // payload, a JSON array of objects with a name field.
        while (UploadInterface.sReceived.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        JSONArray names = new JSONArray(UploadInterface.sReceived.get(0));
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < names.length(); i++) {
            seen.add(names.getJSONObject(i).getString("name"));
        }
        assertEquals(2, names.length());
        assertEquals(new HashSet<>(List.of("张三", "三哥")), seen);
    }

    @Test
    public void recorderWithVoiceDetectionEndsAfterSpeech() throws Exception {
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        int[] bytes = new int[1];
        // Errors are stored negated so they cannot be mistaken for VAD statuses. The recorder must
        // report exactly 1 then 2 with no error, reach IDLE by itself and pass on some data.
        VREngineRecorder recorder = new VREngineRecorder(app, new VREngineRecorder.VRRecorderListener() {
            public void onReceivedData(byte[] data, int len) { bytes[0] += len; }
            public void onRecordError(int what) { statuses.add(-what); }
            public void onVADStatusChange(int status) { statuses.add(status); }
        }, 2, RATE);
        Microphone.play(Microphone.speechThenSilence(800, 3000, RATE), RATE);
        recorder.setEnableVAD(true, false);
        assertTrue(recorder.start(false, false));
        long deadline = System.currentTimeMillis() + 10000;
        while (recorder.getStatus() != VREngineRecorder.RecordStatus.IDLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(VREngineRecorder.RecordStatus.IDLE, recorder.getStatus());
        assertEquals(List.of(1, 2), statuses);
        assertTrue(bytes[0] > 0);
        recorder.stop();
    }

    @Test
    public void aRunStartedWhileAnotherRecordsStillDetectsItsSpeech() throws Exception {
        awaitRecorderIdle();
        byte[] first = Microphone.speechThenSilence(400, 800, RATE);
        byte[] second = Microphone.speechThenSilence(400, 3000, RATE);
        // copyOf pads the first clip with zeros out to the total length, and the second clip is
        // then copied in after it, giving one stream with two utterances.
        byte[] pcm = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, pcm, first.length, second.length);
        Microphone.play(pcm, RATE);
        List<List<Integer>> statuses = new ArrayList<>();
        List<VREngineRecorder> recorders = new ArrayList<>();
        // Both starts and a 200 ms wait happen while the test holds getRecordMutex, so the second
        // run begins while the first is already under way; each run must still report statuses 1
        // and 2.
        synchronized (VREngineRecorder.getRecordMutex()) {
            for (int r = 0; r < 2; r++) {
                List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
                VREngineRecorder recorder = new VREngineRecorder(app, new VREngineRecorder.VRRecorderListener() {
                    public void onReceivedData(byte[] data, int len) { }
                    public void onRecordError(int what) { seen.add(-what); }
                    public void onVADStatusChange(int status) { seen.add(status); }
                }, 2, RATE);
                recorder.setEnableVAD(true, false);
                assertTrue(recorder.start(false, false));
                statuses.add(seen);
                recorders.add(recorder);
            }
            Thread.sleep(200);
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (recorders.stream().anyMatch(r -> r.getStatus() != VREngineRecorder.RecordStatus.IDLE)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        recorders.forEach(VREngineRecorder::stop);
        for (List<Integer> seen : statuses) {
            assertTrue("VAD statuses of both runs: " + statuses, seen.containsAll(List.of(1, 2)));
        }
    }
}
