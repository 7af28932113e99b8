// Stand-in for the native voice front end (libmfe_v1): voice activity by frame energy.
// mfeDetect gives 0 before speech, 1 from the first loud frame, 2 after a run of quiet frames
// that follows speech.
package com.lenovo.levoice.libmfe;

public class JNI {
    /** Mean absolute sample value above which a frame counts as speech. */
    static final int SPEECH_LEVEL = 1000;
    /** Quiet samples after speech that end it: 500 ms at the rate given to mfeInit. */
    private int mEndQuietSamples = 4000;
    private int mState;
    private int mQuietSamples;
    private short[] mPending = new short[0];

    public int mfeSetLogLevel(int level) { return 0; }

    public int mfeSetParam(int type, int value) { return 0; }

    public int mfeInit(int sampleRate, int mode) {
        mEndQuietSamples = sampleRate / 2;
        return 0;
    }

    public int mfeOpen() { return 0; }

    public int mfeStart() {
        mState = 0;
        mQuietSamples = 0;
        mPending = new short[0];
        return 0;
    }

    public int mfeSendData(short[] data, int len) {
        long sum = 0;
        for (int i = 0; i < len; i++) {
            sum += Math.abs(data[i]);
        }
        boolean loud = len > 0 && sum / len >= SPEECH_LEVEL;
        if (mState == 0 && loud) {
            mState = 1;
        } else if (mState == 1) {
            mQuietSamples = loud ? 0 : mQuietSamples + len;
            if (mQuietSamples >= mEndQuietSamples) {
                mState = 2;
            }
        }
        mPending = mState == 2 ? new short[0] : java.util.Arrays.copyOf(data, len);
        return 0;
    }

    public int mfeDetect() {
        return mState;
    }

    /** The audio of the last frame, little-endian, at most size bytes. */
    public int mfeGetCallbackData(byte[] out, int size) {
        int n = Math.min(mPending.length, size / 2);
        for (int i = 0; i < n; i++) {
            out[i * 2] = (byte) mPending[i];
            out[i * 2 + 1] = (byte) (mPending[i] >> 8);
        }
        mPending = new short[0];
        return n * 2;
    }

    public int mfeStop() { return 0; }

    public int mfeClose() { return 0; }

    public int mfeExit() { return 0; }
}
