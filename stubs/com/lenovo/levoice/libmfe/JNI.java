// Stand-in for the native voice front end (libmfe_v1): voice activity by frame energy.
// mfeDetect gives 0 before speech, 1 from the first loud frame, 2 after a run of quiet frames
// that follows speech. As in the native library, there is one engine per process, which every JNI
// object drives; a stopped engine takes no audio and detects nothing until mfeStart.
package com.lenovo.levoice.libmfe;

public class JNI {
    /** Mean absolute sample value above which a frame counts as speech. */
    static final int SPEECH_LEVEL = 1000;
    /** Quiet samples after speech that end it: 500 ms at the rate given to mfeInit. */
    private static int sEndQuietSamples = 4000;
    private static int sState;
    private static int sQuietSamples;
    private static short[] sPending = new short[0];
    private static boolean sStarted;

    public int mfeSetLogLevel(int level) { return 0; }

    public int mfeSetParam(int type, int value) { return 0; }

    public int mfeInit(int sampleRate, int mode) {
        sEndQuietSamples = sampleRate / 2;
        return 0;
    }

    public int mfeOpen() { return 0; }

    public int mfeStart() {
        sStarted = true;
        sState = 0;
        sQuietSamples = 0;
        sPending = new short[0];
        return 0;
    }

    public int mfeSendData(short[] data, int len) {
        if (!sStarted) {
            return -1;
        }
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += Math.abs(data[i]);
        }
        boolean loud = len > 0 && sum / len >= SPEECH_LEVEL;
        if (sState == 0 && loud) {
            sState = 1;
        } else if (sState == 1) {
            sQuietSamples = loud ? 0 : sQuietSamples + len;
            if (sQuietSamples >= sEndQuietSamples) {
                sState = 2;
            }
        }
        sPending = sState == 2 ? new short[0] : java.util.Arrays.copyOf(data, len);
        return 0;
    }

    public int mfeDetect() {
        return sState;
    }

    /** The audio of the last frame, little-endian, at most size bytes. */
    public int mfeGetCallbackData(byte[] out, int size) {
        int n = Math.min(sPending.length, size / 2);
        for (int i = 0; i < n; i++) {
            out[i * 2] = (byte) sPending[i];
            out[i * 2 + 1] = (byte) (sPending[i] >> 8);
        }
        sPending = new short[0];
        return n * 2;
    }

    public int mfeStop() {
        sStarted = false;
        sState = 0;
        sPending = new short[0];
        return 0;
    }

    public int mfeClose() { return 0; }

    public int mfeExit() { return 0; }
}
