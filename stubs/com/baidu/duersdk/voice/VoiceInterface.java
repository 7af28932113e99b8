// Stand-in for the Duer cloud recognizer. It keeps the audio written, finds speech by chunk
// energy, and answers each utterance with the transcript the caller gave (addUtterance), or with
// ERROR when none was given. Events come on one thread of its own, in order.
package com.baidu.duersdk.voice;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VoiceInterface {
    public enum NETWORKMODE { NETWORKMODE_ONLINE, NETWORKMODE_OFFLINE }

    public enum VOICEMODE { AUTO_REC, TOUCH }

    public enum AUDIOINPUTMODE { INPUTBYTESTREAM }

    public enum VOICERESULTMODE { VOICE_INPUT, VOICE_DUER }

    public enum VOICESTATUS { READY, BEGIN, REC_END, VOLUME, PARTIAL, FINISH, ERROR, EXIT }

    public static class VoiceParam {
        private NETWORKMODE networkMode;
        private VOICEMODE voiceMode = VOICEMODE.AUTO_REC;
        private AUDIOINPUTMODE audioInputMode;
        private VOICERESULTMODE voiceResultMode;
        private Intent offlineIntent;
        private int sampleRate = 16000;

        public void setNetworkMode(NETWORKMODE mode) { networkMode = mode; }

        public void setVoiceMode(VOICEMODE mode) { voiceMode = mode; }

        public void setAudioInputMode(AUDIOINPUTMODE mode) { audioInputMode = mode; }

        public void setVoiceResultMode(VOICERESULTMODE mode) { voiceResultMode = mode; }

        public void setOfflineIntent(Intent intent) { offlineIntent = intent; }

        public void setSampleRate(int rate) { sampleRate = rate; }
    }

    public static class VoiceResult {
        private final VOICESTATUS status;
        private String speakText;
        private String duerResult;
        private int errorCode;
        private int subErrorCode;
        private String errorDesc;

        VoiceResult(VOICESTATUS status) { this.status = status; }

        public VOICESTATUS getStatus() { return status; }

        public String getSpeakText() { return speakText; }

        public String getDuerResult() { return duerResult; }

        public int getErrorCode() { return errorCode; }

        public int getSubErrorCode() { return subErrorCode; }

        public String getErrorDesc() { return errorDesc; }
    }

    public interface IVoiceEventListener {
        void onVoiceEvent(VoiceResult voiceResult);
    }

    /** Mean absolute sample value above which a chunk counts as speech. */
    static final int SPEECH_LEVEL = 1000;
    /** Quiet audio after speech that ends an AUTO_REC utterance. */
    static final int END_SILENCE_MS = 500;

    private static final Queue<String[]> sUtterances = new ConcurrentLinkedQueue<>();
    /** Every session's audio, kept as written. */
    public static final Queue<byte[]> sSessions = new ConcurrentLinkedQueue<>();

    /** What the service recognises in the next utterance; a null transcript answers ERROR. */
    public static void addUtterance(String transcript, String duerResult) {
        sUtterances.add(new String[]{transcript, duerResult});
    }

    public static void clearUtterances() {
        sUtterances.clear();
        sSessions.clear();
    }

    private final ExecutorService mEvents = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "duer voice events");
        t.setDaemon(true);
        return t;
    });
    private IVoiceEventListener mListener;
    private VoiceParam mParam;
    private ByteArrayOutputStream mAudio;
    private boolean mBegun;
    private boolean mEnded = true;
    private int mQuietBytes;

    public synchronized void startRecognition(Context context, VoiceParam param, IVoiceEventListener listener) {
        mListener = listener;
        mParam = param;
        mAudio = new ByteArrayOutputStream();
        mBegun = false;
        mEnded = false;
        mQuietBytes = 0;
        post(new VoiceResult(VOICESTATUS.READY));
    }

    public synchronized void writeAudioByte(byte[] data, int len, int sampleRate) {
        if (mEnded) {
            return;
        }
        mAudio.write(data, 0, len);
        long sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            sum += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        boolean loud = len >= 2 && sum / (len / 2) >= SPEECH_LEVEL;
        if (loud) {
            mQuietBytes = 0;
            if (!mBegun) {
                mBegun = true;
                post(new VoiceResult(VOICESTATUS.BEGIN));
            }
        } else if (mBegun) {
            mQuietBytes += len;
            if (mParam.voiceMode == VOICEMODE.AUTO_REC && mQuietBytes >= sampleRate * 2 * END_SILENCE_MS / 1000) {
                end();
            }
        }
    }

    public synchronized void recognitionFinish(Context context) {
        end();
    }

    private void end() {
        if (mEnded) {
            return;
        }
        mEnded = true;
        sSessions.add(mAudio.toByteArray());
        post(new VoiceResult(VOICESTATUS.REC_END));
        String[] utterance = mBegun ? sUtterances.poll() : null;
        if (utterance == null || utterance[0] == null) {
            VoiceResult error = new VoiceResult(VOICESTATUS.ERROR);
            error.errorCode = 7;
            error.errorDesc = "no speech recognised";
            post(error);
            return;
        }
        VoiceResult partial = new VoiceResult(VOICESTATUS.PARTIAL);
        partial.speakText = utterance[0];
        post(partial);
        VoiceResult finish = new VoiceResult(VOICESTATUS.FINISH);
        finish.speakText = utterance[0];
        finish.duerResult = utterance[1];
        post(finish);
    }

    public synchronized void cancelRecognition(Context context) {
        mEnded = true;
        mListener = null;
    }

    public void uninstallLoadOffline(NETWORKMODE mode) {
    }

    public synchronized void destory() {
        cancelRecognition(null);
    }

    private void post(final VoiceResult result) {
        final IVoiceEventListener listener = mListener;
        mEvents.execute(() -> {
            if (listener != null) {
                listener.onVoiceEvent(result);
            }
        });
    }
}
