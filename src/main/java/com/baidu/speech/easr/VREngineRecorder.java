/*
 * Records mono 16-bit PCM on a worker thread and passes the bytes to a listener, optionally
 * through a native voice-activity engine that reports detection states. start() requires IDLE,
 * sets mWorking and STARTING, and launches mWorkRunnable. stop() only clears mWorking, so the read
 * loop ends on its next pass. The runnable holds the static mRecorderMutex from engine setup to
 * engine shutdown, so runs of all instances follow one another. It opens an AudioRecord in up to
 * five attempts, streams until stopped or until speech ends, then sets IDLE and releases the
 * recorder before shutting the engine down.
 */
package com.baidu.speech.easr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.lenovo.lasf.util.BlueUtil;
import com.lenovo.levoice.libmfe.JNI;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class VREngineRecorder {
    /**
     * Exposes the static lock the worker holds for its whole run; code holding it delays a new run
     * before its engine and recorder are set up.
     */
    public static Object getRecordMutex() {
        return mRecorderMutex;
    }

    public static final Object mRecorderMutex = new Object();
    protected Context mContext;
    private static final String TAG = "VREngineRecorder";
    /**
     * Written by start() and stop() on the caller's thread and polled by the read loop on the
     * worker thread.
     */
    private volatile boolean mWorking = false;
    /**
     * Read by the worker at setup and inside the read loop, so setEnableVAD must be called before
     * start() to shape a run consistently.
     */
    private boolean mEnableVAD = false;
    private boolean mImeMode = false;
    private boolean mIsMotoWakeup = false;
    private boolean mIsEnableAudioTroubleShooting = false;

    public void setEnableVAD(boolean vad, boolean ime) {
        mEnableVAD = vad;
        mImeMode = ime;
    }

    /**
     * One native engine per instance, initialized at the start of each VAD run and shut down at
     * its end.
     */
    private JNI mVREngine = new JNI();

    public enum RecordStatus {
        IDLE, STARTING, WORKING,
    }

    public interface VRRecorderListener {
        public void onReceivedData(byte[] bytes, int len);

        public void onRecordError(int what);

        public void onVADStatusChange(int status);
    }

    /**
     * STARTING lasts from start() until a recorder is actually recording, and WORKING lasts
     * through the read loop. The finally block returns to IDLE on success, stop or failure alike.
     */
    private RecordStatus mStatus = RecordStatus.IDLE;
    private Object mStatusMutex = new Object();
    /**
     * Used for the AudioRecord, the minimum buffer and the 50 ms skip; any value but 16000
     * initializes the engine with 8000.
     */
    private int mSample = 8000;

    VRRecorderListener mRecorderListener;
    private int mAudioFormat = 0;
    /**
     * Leaves mRecorderListener null; the worker checks for null before every callback, so it
     * records but delivers nothing.
     */
    public VREngineRecorder(Context ctx, int format) {
        mContext = ctx;
        mAudioFormat = format;
    }
    public VREngineRecorder(Context ctx, VRRecorderListener listener, int format) {
        mContext = ctx;
        if (listener == null)
            throw new RuntimeException("invalid recorder listener!");
        else
            mRecorderListener = listener;
        mAudioFormat = format;
    }

    public VREngineRecorder(Context ctx, VRRecorderListener listener, int format, int samplerate) {
        this(ctx, listener, format);
        mSample = samplerate;
    }


    protected void setStatus(RecordStatus s) {
        synchronized (mStatusMutex) {
            mStatus = s;
        }
    }

    public RecordStatus getStatus() {
        RecordStatus ret;
        synchronized (mStatusMutex) {
            ret = mStatus;
        }
        return ret;
    }

    private volatile Runnable mWorkRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts at -1, so the first detection result is reported as a change unless it is
            // also -1.
            int prev_detect_flag = -1;
            synchronized (mRecorderMutex) {
                // The native engine is configured and started only once the recorder mutex is
                // taken, so a previous run has shut it down by then. A failure here is only
                // logged, and recording goes on.
                if (mEnableVAD) {
                    try {
                        mVREngine.mfeSetLogLevel(0);

                        mVREngine.mfeSetParam(8, 20);
                        mVREngine.mfeSetParam(6, 320);
                        mVREngine.mfeSetParam(7, 280);
                        mVREngine.mfeSetParam(11, 800);
                        mVREngine.mfeSetParam(13, 30);
                        mVREngine.mfeSetParam(12, 0);
                        mVREngine.mfeSetParam(4, 25);
                        mVREngine.mfeSetParam(44, 0);
                        if (!mImeMode) {
                            mVREngine.mfeSetParam(10, 0);
                        } else {
                            mVREngine.mfeSetParam(10, 1);
                            mVREngine.mfeSetParam(5, 45);
                            mVREngine.mfeSetParam(3, 24);
                            mVREngine.mfeSetParam(2, 500);
                        }

                        if (mSample == 16000) {
                            mVREngine.mfeInit(16000, 5);
                        } else {
                            mVREngine.mfeInit(8000, 1);
                        }
                        mVREngine.mfeOpen();
                        mVREngine.mfeStart();
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                }

                Log.d(TAG, "mWorkThread Started.");

                long t_start = System.currentTimeMillis();
                AudioRecord record = null;
                int skip = 0;

                // Trouble-shooting mode forces the plain microphone path even when Bluetooth is
                // available.
                boolean isBluetooth = BlueUtil.isBluetoothAvaliable();
                if (mIsEnableAudioTroubleShooting) {
                    isBluetooth = false;
                }
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // SCO is started only when it is usable outside a call and not already on; the
                // retry loop below then waits for it.
                if (isBluetooth && audioManager.isBluetoothScoAvailableOffCall() && !audioManager.isBluetoothScoOn()) {
                    audioManager.startBluetoothSco();
                }

                // bufferSize bytes is the size of each read, while the recorders themselves are
                // created with a fixed 320*1024-byte buffer and 16-bit encoding whatever
                // mAudioFormat holds.
                int bufferSize = AudioRecord.getMinBufferSize(mSample,
                        AudioFormat.CHANNEL_IN_MONO,
                        mAudioFormat);

                Log.d(TAG, "AudioRecord.getMinBufferSize " + bufferSize);
                try {
                    int retry = 0;

                    // Every pass, including one spent waiting for SCO, uses an attempt. So SCO
                    // gets five 200 ms waits, about one second, before the IOException.
                    while (true) {
                        if (retry >= 5) {
                            throw new IOException("Cannot create recorder object.");
                        }
                        retry++;
                        if (isBluetooth && !audioManager.isBluetoothScoOn()) {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                            }
                            Log.d(TAG, "Wait for SCO connection");
                            continue;
                        }
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                            Thread.sleep(10L);

                            if (mIsMotoWakeup && !isBluetooth) {
                                Log.d(TAG, "create moto audio record");
                                record = createMotoAudioRecord(mSample, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, isBluetooth);
                            } else {
                                Log.d(TAG, "create common audio record");
                                record = new AudioRecord(isBluetooth ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.MIC,
                                        mSample, AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT, 320 * 1024);
                            }
                            Thread.sleep(10L);
                            record.startRecording();
                            Log.d(TAG, "startRecording() cost " + (System.currentTimeMillis() - t_start));
                            // A recorder that did not enter the recording state is released, and
                            // the loop sleeps 200 ms before the next attempt.
                            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                record.stop();
                                record.release();
                                record = null;
                            }
                        } catch (IllegalStateException ex) {
                            record.release();
                            record = null;
                            // Earlier IllegalStateExceptions are retried; any other exception
                            // fails the run at once.
                            if (retry >= 5) {
                                throw new IOException(ex.getMessage());
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }

                        if (record != null) {
                            setStatus(RecordStatus.WORKING);

                            boolean firstread = true;
                            // 跳过开头50ms的数据（字节数）
                            int k = 50 * (mSample / 1000) * 2;
                            Log.d(TAG, "offset == " + k);
                            byte[] bytes = new byte[bufferSize];
                            byte[] bytesOut = new byte[bufferSize * 10];

                            while (mWorking) {
                                int bufferReadResult = record.read(bytes, 0, bytes.length);

                                // Reads shorter than the remaining skip are dropped whole while k
                                // counts down. The first longer read is shifted left by k bytes.
                                // Example: k 1600 and reads of 1280 bytes leave k at 320 after the
                                // first read, then the second read keeps 960 bytes.
                                if (bufferReadResult < k) {
                                    k -= bufferReadResult;
                                    continue;
                                }

                                if (firstread) {
                                    firstread = false;
                                    Log.d(TAG, "begin data " + (System.currentTimeMillis() - t_start));
                                }

                                int validNum = bufferReadResult;
                                if (k > 0) {
                                    validNum = bufferReadResult - k;
                                    System.arraycopy(bytes, k, bytes, 0, validNum);
                                    k = 0;
                                }

                                if (mEnableVAD) {
                                    short[] tmpBuf = new short[validNum / 2];
                                    // Swapping each byte pair before a big-endian getShort reads
                                    // the pair as little-endian: bytes 0x34, 0x12 give the sample
                                    // 0x1234.
                                    for (int i = 0; i < validNum / 2; i++) {
                                        ByteBuffer buf = ByteBuffer.allocate(2);

                                        buf.position(0);
                                        buf.put(bytes[i * 2 + 1]);
                                        buf.put(bytes[i * 2 + 0]);
                                        buf.position(0);
                                        tmpBuf[i] = buf.getShort();
                                    }
                                    mVREngine.mfeSendData(tmpBuf, validNum / 2);

                                    int detect_flag = mVREngine.mfeDetect();
                                    // The engine's output is drained into bytesOut, but only its
                                    // length is used; listeners always receive the raw recorded
                                    // bytes.
                                    int readlen = mVREngine.mfeGetCallbackData(bytesOut, bufferSize);

                                    // With no engine output and detect state 2, only a zero-length
                                    // notice is sent. Otherwise the bytes are counted into skip
                                    // and forwarded only after more than 6400 bytes (200 ms at 16
                                    // kHz), unless this is a Moto wakeup run.
                                    if (readlen == 0 && detect_flag == 2) {
                                        if (detect_flag == 2 && mRecorderListener != null) {
                                            mRecorderListener.onReceivedData(bytes, 0);
                                        }
                                    } else {
                                        skip += validNum;
                                        if (mRecorderListener != null && (mIsMotoWakeup || skip > 3200 * 2)) {
                                            mRecorderListener.onReceivedData(bytes, validNum);
                                        }
                                    }

                                    // The listener is told only when the detect state differs from
                                    // the previous chunk's.
                                    if (prev_detect_flag != detect_flag && mRecorderListener != null) {
                                        mRecorderListener.onVADStatusChange(detect_flag);
                                    }
                                    prev_detect_flag = detect_flag;
                                    // State 2 ends the run. The buffer is refilled with samples of
                                    // 1 to 50: even bytes get random values from 1 to 50, and odd
                                    // bytes are 0. This is sent in bufferSize chunks until at
                                    // least 160000 bytes have gone out, for example 125 chunks of
                                    // 1280 bytes, about 5 s at 16 kHz.
                                    if (detect_flag == 2) {
                                            // 语音结束后补发一段低幅值噪声数据
                                            double randomNum;
                                            for (int i = 0; i < bufferSize; i++) {
                                                if (i % 2 == 0) {
                                                    randomNum = Math.random();
                                                    randomNum *= 50;
                                                    randomNum += 1;
                                                    bytes[i] = (byte) (randomNum);
                                                } else {
                                                    bytes[i] = 0;
                                                }
                                            }
                                        int i = 0;
                                        while (mRecorderListener != null && i < 80000 * 2) {
                                            mRecorderListener.onReceivedData(bytes, bufferSize);
                                            i += bufferSize;
                                        }
                                        break;
                                    }
                                } else if (mRecorderListener != null) {
                                    mRecorderListener.onReceivedData(bytes, validNum);
                                }
                            }
                            // Leaves the retry loop once reading ends, whether by stop() or end of
                            // speech. If stop() came during STARTING, the read loop is skipped and
                            // the run ends here.
                            break;
                        } else {
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mRecorderListener != null) {
                        // Any failure, including running out of attempts, reports ERROR_AUDIO.
                        mRecorderListener.onRecordError(SpeechRecognizer.ERROR_AUDIO);
                    }
                } finally {
                    Log.d(TAG, "WorkThread finished.");
                    // IDLE is set before the recorder is released, so an immediate start()
                    // succeeds, but its thread waits on mRecorderMutex until this run has also
                    // shut the engine down.
                    setStatus(RecordStatus.IDLE);
                    try {
                        if (record != null) {
                            Log.d(TAG, "record.stop()");
                            record.stop();
                            record.release();
                            record = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Engine shutdown stays inside the mutex, pairing with the setup at the top of the
                // run.
                if (mEnableVAD) {
                    try {
                        mVREngine.mfeStop();
                        mVREngine.mfeClose();
                        mVREngine.mfeExit();
                    } catch (Exception ex) {
                        Log.w(TAG, ex);
                    }
                }
            }
        }
    };

    static {
        try {
            // Loaded once when the class initializes; a failure is only logged and the class still
            // loads.
            System.loadLibrary("mfe_v1");
        } catch (Throwable ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Returns false unless IDLE. The flags are stored before Thread.start, so the new thread sees
     * them.
     */
    public boolean start(boolean isMotoWakeup, boolean isEnableAudioTroubleShooting) {
        if (getStatus() != RecordStatus.IDLE)
            return false;
        Log.d(TAG, "start");
        mWorking = true;
        setStatus(RecordStatus.STARTING);

        mIsMotoWakeup = isMotoWakeup;
        mIsEnableAudioTroubleShooting = isEnableAudioTroubleShooting;
        Thread workThread = new Thread(mWorkRunnable, "VR recorder thread");
        workThread.start();

        return true;
    }

    /**
     * Only clears the flag. The thread leaves after its current read returns and then releases the
     * recorder, so the status stays non-IDLE until then. A call while IDLE does nothing.
     */
    public void stop() {
        if (getStatus() == RecordStatus.IDLE)
            return;
        Log.d(TAG, "stop");
        mWorking = false;
    }

    /**
     * Builds the recorder through reflection so it carries the hotword flag. A missing class,
     * field or method throws. In run() that becomes an IOException and ERROR_AUDIO. channelCount
     * receives a channel mask constant.
     */
    private AudioRecord createMotoAudioRecord (int sampleRateInHz, int channelCount, int audioFormat, boolean isBlueMode)
            throws Exception {
        int AUDIO_SESSION_ID_GENERATE = 0;
        // The session constant is read by reflection, so a platform without the field throws here.
        Field sessionField = AudioManager.class.getField("AUDIO_SESSION_ID_GENERATE");
        AUDIO_SESSION_ID_GENERATE = (int) sessionField.get(null);

        Class[] paramInt = new Class[1];
        paramInt[0] = int.class;

        Class[] noparams = new Class[0];

        // 通过反射构建AudioFormat：编码、采样率、声道
        Class clsAFB = Class.forName("android.media.AudioFormat$Builder");
        Object objAFB = clsAFB.newInstance();
        Method method = clsAFB.getMethod("setEncoding",paramInt);
        method.invoke(objAFB,audioFormat);
        method = clsAFB.getMethod("setSampleRate",paramInt);
        method.invoke(objAFB,sampleRateInHz);
        method = clsAFB.getMethod("setChannelMask",paramInt);
        method.invoke(objAFB,channelCount);
        method = clsAFB.getMethod("build",noparams);
        Object objFormat = method.invoke(objAFB);

        // 通过反射构建带FLAG_HW_HOTWORD标志的AudioAttributes
        Class clsAABuilder = Class.forName("android.media.AudioAttributes$Builder");
        Object objAAB = clsAABuilder.newInstance();
        // setInternalCapturePreset is looked up by reflection and receives the audio source as the
        // capture preset, following the same Bluetooth choice as the common path.
        method = clsAABuilder.getMethod("setInternalCapturePreset", paramInt);
        method.invoke(objAAB,isBlueMode?MediaRecorder.AudioSource.DEFAULT:MediaRecorder.AudioSource.MIC);
        Class clsAudioAttr = Class.forName("android.media.AudioAttributes");
        int FLAG_HW_HOTWORD = 32;
        // The starting value 32 is always replaced by the platform's constant, and getField throws
        // if the field does not exist.
        Field f = clsAudioAttr.getField("FLAG_HW_HOTWORD");
        FLAG_HW_HOTWORD = (int) f.get(null);
        method = clsAABuilder.getMethod("setFlags",paramInt);
        method.invoke(objAAB,FLAG_HW_HOTWORD);
        method = clsAABuilder.getMethod("build",noparams);
        Object objAttr = method.invoke(objAAB);

        // Uses the AudioRecord constructor that takes attributes, format, buffer size in bytes and
        // session id, with the same 320*1024 buffer as the common path.
        Constructor constructor = AudioRecord.class.getConstructor(clsAudioAttr, AudioFormat.class, int.class, int.class);
        return (AudioRecord)constructor.newInstance(objAttr, objFormat, 320*1024, AUDIO_SESSION_ID_GENERATE);
    }
}
