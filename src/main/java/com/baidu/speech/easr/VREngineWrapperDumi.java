/*
 * Wraps a VoiceInterface speech engine behind the platform RecognitionListener contract. Each
 * start method builds the engine parameters on its own thread: a commandID extra in the intent
 * selects an offline grammar with slot word lists, and its absence selects online recognition.
 * Audio reaches the engine as 16 kHz 16-bit bytes, either from VREngineRecorder through
 * onReceivedData, a shared buffer and the startListening worker, or from outside callers through
 * sendVoiceData. Blocks sent are also kept, so that a failed offline pass can be replayed once by
 * retryOfflineRecognize. Engine events arrive in mASREngineListener, where mIsRecognizing, guarded
 * by mRecognizingLock, gates every listener callback. cancel and destroy tear down the recorder,
 * the worker thread, any offline grammar and the engine.
 */
package com.baidu.speech.easr;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.baidu.duersdk.DuerSDKFactory;
import com.baidu.duersdk.upload.UploadInterface;
import com.baidu.duersdk.voice.VoiceInterface;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.menu_assistant.base.lv_rules.DumiAdapter;
import com.lenovo.menu_assistant.base.lv_util.DataPersistence;
import com.lenovo.menu_assistant.base.lv_util.OSBuild;
import com.lenovo.menu_assistant.base.lv_util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VREngineWrapperDumi implements VREngineRecorder.VRRecorderListener{
    /**
     * Log tag. The constructor appends "2" to it when the current process name ends with "remote",
     * so lines from the two processes carry different tags.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set once at class load from OSBuild.isDebugOn(). When true, startListening also writes each
     * session's outgoing PCM to a time-stamped file under BASE_WORK_PATH.
     */
    private static boolean mSaveFlag;
    private VREngineRecorder mRecorder;
    /**
     * Hands samples from the recorder callback (onReceivedData writes) to the startListening
     * worker (readFullShort). Both sides lock on the buffer object itself.
     */
    private VREngineDataBuffer mDataBuffer;
    /**
     * Passed to the recorder, the engine parameters and the engine writes in ProcData and in the
     * replay. At this rate a full 320-sample block from ProcData spans 20 ms.
     */
    private int mSampleRate = 16000;
    /**
     * The thread that cancel interrupts. startListening and retryOfflineRecognize store their
     * threads here; startListen's thread is not stored.
     */
    private Thread mWorkerThread;
    private Context mContext;
    private RecognitionListener mRecogListener;
    private VoiceInterface mASREngine;
    /**
     * True from a start until the first final callback. Listener calls happen only while it is
     * true and under mRecognizingLock, and each final path clears it before calling, so a late
     * engine event cannot report a second result or error.
     */
    private Boolean mIsRecognizing = false;
    /**
     * The lock for mIsRecognizing. The flag itself is reassigned, so it cannot be the lock.
     */
    private final Object mRecognizingLock = new Object();
    /**
     * Set to -1 at each start, 0 once the engine reports READY, and 1 after end of speech from
     * either the engine (REC_END) or the recorder VAD (onVADStatusChange). ProcData checks it
     * before pushing audio.
     */
    private int mEosFlag = -1;
    private Boolean mHasUploadedContacts = false;
    private Object mMutexContacts = new Object();
    /**
     * Holds the latest non-empty partial text as a one-item RESULTS_RECOGNITION bundle. It is
     * cleared at start and on READY. It becomes the final answer when an online FINISH has empty
     * text, or when ERROR arrives.
     */
    private Bundle mPartialResults;
    /**
     * Rebuilt at every offline start from the command id and handed to the engine as JSON in the
     * slot-data extra.
     */
    private JSONObject slotMap = new JSONObject();
    /**
     * False when the last start carried a commandID extra (offline grammar), true otherwise. It
     * drives digit stripping in FINISH, the retry in ERROR and the offline unload in cancel.
     */
    private boolean isOnline;

    /**
     * Word lists copied into slotMap: contacts, call phrase and commands for command 2, yes and no
     * words for command 1, pins for command 4. The setters replace these arrays rather than edit
     * them. The constructor seeds the call-phrase and pin lists with one entry each.
     */
    private JSONArray slotContactsArray = new JSONArray();
    private JSONArray slotContactsOrderArray = new JSONArray();
    private JSONArray slotYessArray = new JSONArray();
    private JSONArray slotNosArray = new JSONArray();
    private JSONArray slotCommandsArray = new JSONArray();
    private JSONArray slotPinsArray = new JSONArray();
    /**
     * Starts true, turns false right after startRecognition succeeds, and turns true again at the
     * end of cancel. As a result cancel tracks its analytics event only for a recognition that
     * really started.
     */
    private boolean isCancleRecognition = true;

    public boolean isCancleRecognition() {
        return isCancleRecognition;
    }


    /**
     * Set from outside. When true, the start methods load the base model or the grammar file from
     * the app's native library directory; otherwise they load it from the fixed app_libs
     * directory.
     */
    private static boolean isDumiOfflineGrammarFileExists = false;
    private static boolean isDumiASRNormalFileExists = false;
    public static void setDumiOfflineGrammarFileExists(boolean dumiOfflineGrammarFileExists) {
        isDumiOfflineGrammarFileExists = dumiOfflineGrammarFileExists;
    }

    public static void setDumiASRNormalFileExists(boolean dumiASRNormalFileExists) {
        isDumiASRNormalFileExists = dumiASRNormalFileExists;
    }

    public static boolean isDumiOfflineGrammarFileExists() {
        return isDumiOfflineGrammarFileExists;
    }

    public static boolean isDumiASRNormalFileExists() {
        return isDumiASRNormalFileExists;
    }

    //识别控制
    private static int mCommandId = 0;


    /**
     * Last inputs accepted by the slot setters, kept so that an identical list skips the rebuild.
     * mSysApps and leVoices are fixed words that both command setters add to the command list,
     * each with two prefixes.
     */
    private String[] mCmds = new String[0];
    private String[] mYess = new String[0];
    private String[] mNos = new String[0];
    private String[] mContacts = new String[0];
    private String[] mApps = new String[0];
    private String[] mSysApps = new String[]{"无线","移动网络", "蓝牙", "wifi", "歪伐",
            "数据连接", "手电筒", "手电"};
    private String[] leVoices  = new String[]{"乐语音", "语音小助手", "语音助手"};

    /**
     * voice_data_index counts blocks written to the engine. bos_index and eos_index copy that
     * count at the engine's BEGIN and REC_END events. voice_data_back keeps the written blocks, so
     * a retry can replay the stretch around the speech.
     */
    private int bos_index = 0;
    private int eos_index = 0;
    private int voice_data_index = 0;
    private List<byte[]> voice_data_back = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Intent of the last start, reused by an offline retry and cleared by FINISH or by an ERROR
     * that is not retried. With MAX_RETRY_TIMES at 1, retryTimes lets one offline error trigger a
     * single replay before errors are reported.
     */
    private Intent retry_intent;
    private final int MAX_RETRY_TIMES = 1;
    private int retryTimes = 0;
    /**
     * Values for startListen's voiceModeType. Only TOUCH is compared; any other value, null
     * included, selects AUTO_REC.
     */
    public static String VOICE_MODE_TOUCH = "TOUCH";
    public static String VOICE_MODE_AUTO_REC = "AUTO_REC";

    /**
     * Resolved once at class load: the .lasf/pcms folder on external storage when it is mounted,
     * otherwise a fixed folder under /data.
     */
    public static final String BASE_WORK_PATH = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/.lasf/pcms"
            : "/data/.lasf/pcms";
    /**
     * Path of the current debug PCM file. startListening replaces it with a time-stamped name for
     * each session.
     */
    private static String mSavePcmName = BASE_WORK_PATH + "/record.pcm";

    static {
        mSaveFlag = OSBuild.isDebugOn();
    }
    /**
     * Rebuilds the contact slot only when the new list differs from the last one or when the slot
     * is still empty. A null or empty argument keeps the previous contacts. mContacts keeps the
     * caller's array for the next comparison.
     */
    public void setSlotContacts(String[] contacts) {
        if (contacts != null && contacts.length > 0) {
            if (slotContactsArray.length() <= 0 || !Arrays.equals(mContacts, contacts)) {
                slotContactsArray = new JSONArray();
                mContacts = contacts;

                for (String contact : contacts) {
                    slotContactsArray.put(contact);
                }
            }
        }
    }
    /**
     * Rebuilds the whole command slot, not only the app part: prefixed app names, then the latest
     * commands, then the fixed system and voice entries. For example, 2 apps and 1 command give 2
     * + 1 + 16 + 6 = 25 entries, because the 8 system words and 3 voice words each get two
     * prefixes.
     */
    public void setSlotApps(String[] apps) {
        if (apps != null && apps.length > 0) {
            if(!Arrays.equals(mApps, apps)) {
                mApps = apps;
                slotCommandsArray = new JSONArray();
                for (String app : mApps)
                    slotCommandsArray.put("打开" + app);

                for (String cmd : mCmds)
                    slotCommandsArray.put(cmd);

                for (String sysapp : mSysApps) {
                    slotCommandsArray.put("打开" + sysapp);
                    slotCommandsArray.put("关闭" + sysapp);
                }

                for (String lvoice: leVoices){
                    slotCommandsArray.put("关闭" + lvoice);
                    slotCommandsArray.put("退出" + lvoice);
                }


            }
        }
    }
    /**
     * Same rebuild as setSlotApps with the roles swapped. Both rebuild from mApps and mCmds, so
     * the final list is the same whichever setter ran last. An equal list is skipped even while
     * the slot array is empty.
     */
    public void setSlotCommands(String[] commands) {
        if (commands != null && commands.length > 0) {
            if(!Arrays.equals(mCmds, commands)) {
                mCmds = commands;
                slotCommandsArray = new JSONArray();
                for (String app : mApps)
                    slotCommandsArray.put("打开" + app);

                for (String cmd : mCmds)
                    slotCommandsArray.put(cmd);

                for (String sysapp : mSysApps) {
                    slotCommandsArray.put("打开" + sysapp);
                    slotCommandsArray.put("关闭" + sysapp);
                }

                for (String lvoice: leVoices){
                    slotCommandsArray.put("关闭" + lvoice);
                    slotCommandsArray.put("退出" + lvoice);
                }
            }
        }
    }
    /**
     * Handles the two lists independently. Passing null or an empty array for one side keeps that
     * side's previous words while the other side is replaced.
     */
    public void setSlotYesNo(String[] yess, String[] nos) {
        if (yess != null && yess.length > 0) {
            if (slotYessArray.length() <= 0 || !Arrays.equals(mYess, yess)) {
                slotYessArray = new JSONArray();
                mYess = yess;
                for (String yes : yess)
                    slotYessArray.put(yes);
            }
        }
        if (nos != null && nos.length > 0) {
            if (slotNosArray.length() <= 0 || !Arrays.equals(mNos, nos)) {
                slotNosArray = new JSONArray();
                mNos = nos;
                for (String no : nos)
                    slotNosArray.put(no);
            }
        }
    }
    /**
     * Recorder VAD callback. Flag 1 notifies beginning of speech. Flags 2 and 6 set mEosFlag,
     * notify end of speech and call recognitionFinish so the engine knows input is over. All other
     * flags are ignored, and listener calls happen only while a recognition runs.
     */
    @Override
    public void onVADStatusChange(int flag) {
        try{
            if (flag == 1) { // Beginning of speech event
                Log.d(TAG, "onVADStatusChange for bos");
                synchronized (mRecognizingLock) {
                    if (mIsRecognizing) {
                        try {
                            mRecogListener.onBeginningOfSpeech();
                        } catch (Exception e) {
                            // ignore it
                        }
                    }
                }
            } else if (flag == 2 || flag == 6) { // End of speech event
                mEosFlag = 1;
                Log.d(TAG, "onVADStatusChange for eos");
                synchronized (mRecognizingLock) {
                    if (mIsRecognizing) {
                        try {
                            mRecogListener.onEndOfSpeech();
                            if(null != mASREngine){
                                Log.d(TAG, "speakFinish()");
                                mASREngine.recognitionFinish(mContext);
                            }
                        } catch (Exception e) {
                            // ignore it
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }
    /**
     * Builds the sample buffer and the recorder, runs DuerSDKInit before asking the factory for
     * the recognizer, and seeds the fixed slot entries. If reading the process name fails, the tag
     * just stays without a suffix.
     */
    public VREngineWrapperDumi(Application app) {
        mContext = app;
        mDataBuffer = new VREngineDataBuffer(256000);
        String suffix = "";
        try{
            suffix = OSBuild.getCurProcessName(mContext);
            if(suffix!= null && suffix.endsWith("remote"))
                suffix = "2";
            else
                suffix = "";
        }catch (Exception e){

        }
        TAG += suffix;
        mRecorder = new VREngineRecorder(mContext, this, 2,
                mSampleRate);
        DuerSDKInit.Init(app);
        Log.d(TAG, "before create duer recognizer");
        mASREngine = DuerSDKFactory.getDuerSDK().getVoiceRecognize();
        Log.d(TAG, "after create duer recognizer");

        slotPinsArray.put("取消");
        slotContactsOrderArray.put("打电话给");
    }

    /**
     * Notified by startListen once the parameters are built and the recognition flag is set,
     * immediately before startRecognition. The other start methods do not call it.
     */
    public interface VREngineStartRecord{
        void onReady4StartRecord();
    }

    private VREngineStartRecord mVREngineStartRecord;

    public void setVREngineStartRecord(VREngineStartRecord mVREngineStartRecord) {
        this.mVREngineStartRecord = mVREngineStartRecord;
    }

    /**
     *  Uploads the names listed in the "ext" arrays of lasfContacts to the Duer service,
     *  retrying on failure.
     */
    public void uploadedContacts(final Set<String> contacts, final JSONObject lasfContacts) {
        // Runs on a new thread for each call. Names are taken from the ext array of each entry
        // under contacts and collected in a set, so a name repeated across entries is sent once
        // and the input order is not kept. A missing contacts or ext array throws inside the loop
        // and is only logged, so nothing is uploaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray arrContacts = new JSONArray();
                    Set<String> temp = new HashSet<String>();
                    JSONObject jsonObject = null;
                    JSONArray ext = null;
                    JSONArray lasfArray = lasfContacts.optJSONArray("contacts");
                    for (int i = 0; i < lasfArray.length();i++){
                        jsonObject = lasfArray.getJSONObject(i);
                        ext = jsonObject.optJSONArray("ext");
                        for (int j = 0; j < ext.length(); j++){
                            temp.add(ext.optString(j));
                        }
                    }
                    if(temp.size() > 0){
                        for (String contact : temp) {
                            JSONObject obj = new JSONObject();
                            obj.put("name", contact);
                            arrContacts.put(obj);
                        }
                    }

                    if (arrContacts.length() > 0){
                        try {
                            final String contactsObj = arrContacts.toString();

                            // The body is a JSON array of objects with a single name field. On
                            // failure the callback calls uploadedContacts again with the same
                            // inputs, which rebuilds the list and uploads on another new thread.
                            DuerSDKFactory.getDuerSDK().getUpload().uploadInfo(UploadInterface.UploadType.CONTACTS,contactsObj, mContext, new UploadInterface.UploadCallBack() {

                                @Override
                                public void onSucess() {
                                    Log.d(TAG, "upload contacts ok: " + contactsObj);
                                }

                                @Override
                                public void onFailure(int errCode, String msg) {
                                    Log.d(TAG, "upload contacts failed: [" + errCode + "][" + msg + ']');
                                    uploadedContacts(contacts, lasfContacts);
                                }
                            });
                            Log.d(TAG, "Uploading contacts finished.");
                        } catch (Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }).start();
    }
    public void setRecognitionListener(RecognitionListener listener) {
        mRecogListener = listener;
    }
    /**
     * Drops the saved blocks and resets the three indices. Within this class it runs on FINISH and
     * on an ERROR that is not retried.
     */
    public void clearVoiceData() {
        if(voice_data_back != null) voice_data_back.clear();
        voice_data_index = 0;
        bos_index = 0;
        eos_index = 0;
    }

    /**
     * Restarts recognition without the recorder. After a short pause it builds the same kind of
     * parameters as startListening, starts the engine, replays saved audio through
     * procData4RetryOfflineRecognize and then calls recognitionFinish. The ERROR handler passes
     * isDict false, so its retries ask for VOICE_DUER results.
     */
    public void retryOfflineRecognize(final Intent recognizerIntent, final boolean isDict) {
        Log.d(TAG, "retryOfflineRecognize");
        mWorkerThread = new Thread(new Runnable() {

            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {
                // give sometime for context clear
                try {
                    // Waits 300 ms before restarting the engine. The comment above gives the
                    // reason. A cancel during the wait ends the retry.
                    Thread.sleep(300);
                } catch (Exception e) {
                    return;
                }

                try {
                    // Creates a new engine when destroy has released the previous one.
                    if (mASREngine == null) {
                        Log.d(TAG, "New ASR engine instance.");
                        mASREngine = DuerSDKFactory.getDuerSDK().getVoiceRecognize();
                    }
                    VoiceInterface.VoiceParam params = new VoiceInterface.VoiceParam();

                    Intent offlineIntent = new Intent();
                    offlineIntent.putExtra("license-file-path", "assets:///offline_license_bd");
                    String asrBaseFilePath = "";
                    if(isDumiASRNormalFileExists){
                        asrBaseFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbd_easr_s1_merge_normal_20151216.dat.so");
                    }else {
                        asrBaseFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbd_easr_s1_merge_normal_20151216.dat.so");
                    }
                    Log.d(TAG,"Dumi ASR Normal File Path : " + asrBaseFilePath);
                    offlineIntent.putExtra("asr-base-file-path", asrBaseFilePath);

                    String grammarFilePath = "";
                    if(isDumiOfflineGrammarFileExists){
                        grammarFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbaidu_asr_offline_grammar.dat.so");
                    }else {
                        grammarFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbaidu_asr_offline_grammar.dat.so");
                    }
                    Log.d(TAG,"Dumi Offline Grammar File Path :" + grammarFilePath);
                    offlineIntent.putExtra("grammar", grammarFilePath);
                    // A commandID extra selects offline recognition. A command id different from
                    // the previous start unloads the loaded offline grammar first. mCommandId is
                    // static, so this comparison spans all instances.
                    if (recognizerIntent.hasExtra("commandID") ) {
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        Log.d(TAG, "set offline");
                        int cmdId = recognizerIntent.getIntExtra("commandID", -1);
                        Log.d(TAG, "command id: " + cmdId);
                        if(mCommandId != cmdId) {
                            Log.d(TAG,"command id is different uninstallLoadOffline: ");
                            mASREngine.uninstallLoadOffline(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        }

                        slotMap = new JSONObject();
                        mCommandId = cmdId;
                        // Command 1 loads the yes and no words, command 2 the commands, the call
                        // phrase and the contacts, and command 4 the single pin word. Any other
                        // id, including the -1 returned when the extra is not an int, sends an
                        // empty slot object.
                        switch (mCommandId) {
                            case 1: {
                                slotMap.put("nowords", slotNosArray);
                                slotMap.put("yeswords", slotYessArray);
                            }
                            break;
                            case 2: {
                                slotMap.put("generalslot", slotCommandsArray);
                                slotMap.put("commonorder", slotContactsOrderArray);
                                slotMap.put("commonname", slotContactsArray);
                            }
                            break;

                            case 4 : {
                                slotMap.put("generalslot",slotPinsArray);
                            }
                            break;
                            default:
                                Log.d(TAG, "invalid command id: " + mCommandId);
                                break;
                        }

                        Log.d(TAG, "slot: " + slotMap.toString());
                        offlineIntent.putExtra("slot-data", slotMap.toString());
                        isOnline = false;
                    } else {
                        isOnline = true;
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_ONLINE);
                        Log.d(TAG, "set online");
                    }

                    params.setOfflineIntent(offlineIntent);
                    params.setVoiceMode(VoiceInterface.VOICEMODE.AUTO_REC);
                    params.setAudioInputMode(VoiceInterface.AUDIOINPUTMODE.INPUTBYTESTREAM);
                    // isDict picks plain dictation text (VOICE_INPUT) over the VOICE_DUER result
                    // mode. The recorder's VAD is switched off, with isDict passed along.
                    if(isDict)
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_INPUT);
                    else
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_DUER);

                    params.setSampleRate(mSampleRate);
                    mRecorder.setEnableVAD(false, isDict);

                    // Resets session state before startRecognition, so events from the new session
                    // find the flag set and no partial text left over from earlier.
                    synchronized (mRecognizingLock) {
                        mIsRecognizing = true;
                        mEosFlag = -1;
                        mPartialResults = null;
                    }

                    AnalyticsTracker.getInstance().trackEvent("asr", "dumi-retry-recognize", "", 0);
                    mASREngine.startRecognition(mContext, params, mASREngineListener);
                    // Reached only when startRecognition did not throw. It marks the recognition
                    // as started for cancel's analytics.
                    isCancleRecognition = false;
                    Log.d(TAG, "retrystartVoiceRecognition ok");

                    // Replays the saved blocks right after the engine starts. Nothing is read from
                    // the recorder or the shared buffer on this path.
                    procData4RetryOfflineRecognize();
                } catch (Exception ex) {
                    // A failure anywhere in the start reports ERROR_SERVER, but only while the
                    // flag is set, and it clears the flag first.
                    synchronized (mRecognizingLock) {
                        if (mIsRecognizing) {
                            try {
                                mIsRecognizing = false;
                                mRecogListener.onError(SpeechRecognizer.ERROR_SERVER);

                            } catch (Exception e) {
                                // ignore it

                            }
                        }
                    }
                    Log.w(TAG, ex);
                }

                // Runs even after a failed start, telling the engine that no audio follows the
                // replay.
                mASREngine.recognitionFinish(mContext);
                Log.d(TAG, "Exit from decoding thread");
            }
        }, "VR online start thread");
        mWorkerThread.start();
    }
    /**
     * Start path for audio that does not come from the recorder. It neither starts the recorder
     * nor reads the shared buffer, lets voiceModeType choose TOUCH or AUTO_REC, and fires
     * onReady4StartRecord. Its thread is not kept in mWorkerThread, so cancel has no thread to
     * interrupt for this path.
     */
    public void startListen(final Intent recognizerIntent, final boolean isDict, final String voiceModeType) {
        Log.d(TAG, "=====startListen=======");
        // Kept so that an offline error during this session can be replayed.
        retry_intent = recognizerIntent;
        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    if (mASREngine == null) {
                        Log.d(TAG, "New ASR engine instance.");
                        mASREngine = DuerSDKFactory.getDuerSDK().getVoiceRecognize();
                    }
                    VoiceInterface.VoiceParam params = new VoiceInterface.VoiceParam();

                    Intent offlineIntent = new Intent();
                    offlineIntent.putExtra("license-file-path", "assets:///offline_license_bd");
                    String asrBaseFilePath = "";
                    if(isDumiASRNormalFileExists){
                        asrBaseFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbd_easr_s1_merge_normal_20151216.dat.so");
                    }else {
                        asrBaseFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbd_easr_s1_merge_normal_20151216.dat.so");
                    }
                    Log.d(TAG,"Dumi ASR Normal File Path : " + asrBaseFilePath);
                    offlineIntent.putExtra("asr-base-file-path", asrBaseFilePath);

                    String grammarFilePath = "";
                    if(isDumiOfflineGrammarFileExists){
                        grammarFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbaidu_asr_offline_grammar.dat.so");
                    }else {
                        grammarFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbaidu_asr_offline_grammar.dat.so");
                    }
                    Log.d(TAG,"Dumi Offline Grammar File Path :" + grammarFilePath);

                    offlineIntent.putExtra("grammar", grammarFilePath);
                    // Same offline or online choice, grammar unload and slot selection as in
                    // retryOfflineRecognize.
                    if (recognizerIntent.hasExtra("commandID")) {
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        Log.d(TAG, "set offline");
                        int cmdId = recognizerIntent.getIntExtra("commandID", -1);
                        Log.d(TAG, "command id: " + cmdId);
                        if(mCommandId != cmdId) {
                            Log.d(TAG,"command id is different uninstallLoadOffline: ");
                            mASREngine.uninstallLoadOffline(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        }
                        slotMap = new JSONObject();
                        mCommandId = cmdId;
                        switch (mCommandId) {
                            case 1: {
                                slotMap.put("nowords", slotNosArray);
                                slotMap.put("yeswords", slotYessArray);
                            }
                            break;
                            case 2: {
                                slotMap.put("generalslot", slotCommandsArray);
                                slotMap.put("commonorder", slotContactsOrderArray);
                                slotMap.put("commonname", slotContactsArray);
                            }
                            break;

                            case 4 : {
                                slotMap.put("generalslot",slotPinsArray);
                            }
                            break;
                            default:
                                Log.d(TAG, "invalid command id: " + mCommandId);
                                break;
                        }

                        Log.d(TAG, "slot: " + slotMap.toString());
                        offlineIntent.putExtra("slot-data", slotMap.toString());
                        isOnline = false;
                    } else {
                        isOnline = true;
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_ONLINE);
                        Log.d(TAG, "set online");
                    }

                    params.setOfflineIntent(offlineIntent);
                    if(VOICE_MODE_TOUCH.equals(voiceModeType)){
                        params.setVoiceMode(VoiceInterface.VOICEMODE.TOUCH);
                    }else {
                        params.setVoiceMode(VoiceInterface.VOICEMODE.AUTO_REC);
                    }
                    params.setAudioInputMode(VoiceInterface.AUDIOINPUTMODE.INPUTBYTESTREAM);
                    if(isDict)
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_INPUT);
                    else
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_DUER);

                    params.setSampleRate(mSampleRate);
                    mRecorder.setEnableVAD(false, isDict);

                    synchronized (mRecognizingLock) {
                        mIsRecognizing = true;
                        mEosFlag = -1;
                        mPartialResults = null;
                    }
                    Log.d(TAG,"======mVREngineStartRecord======"+mVREngineStartRecord);
                    // Runs before startRecognition, on this worker thread, while the engine has
                    // not yet been started.
                    if (mVREngineStartRecord != null){
                        mVREngineStartRecord.onReady4StartRecord();
                    }
                    AnalyticsTracker.getInstance().trackEvent("asr", "dumi-start-recognize", "", 0);
                    Log.d(TAG,"==========mASREngine=========="+mASREngine);
                    // isCancleRecognition turns false only if this call returns normally.
                    mASREngine.startRecognition(mContext, params, mASREngineListener);
                    isCancleRecognition = false;
                    Log.d(TAG, "startVoiceRecognition ok");
                } catch (Exception ex) {
                    synchronized (mRecognizingLock) {
                        if (mIsRecognizing) {
                            try {
                                mIsRecognizing = false;
                                mRecogListener.onError(SpeechRecognizer.ERROR_SERVER);

                            } catch (Exception e) {
                                // ignore it

                            }
                        }
                    }
                    Log.w(TAG, "====ex==="+ex);
                }

                Log.d(TAG, "Exit from decoding thread");
            }
        }).start();
    }
    /**
     * Main path driven by the recorder. The worker opens the optional debug PCM file, builds the
     * parameters, resets the shared buffer, and starts the recorder and the engine. It then loops,
     * moving 320-sample blocks into the engine until the recorder is idle and the session is over,
     * or until cancel interrupts it.
     */
    public void startListening(final Intent recognizerIntent, final boolean isDict) {
        Log.d(TAG, "startListening");
        retry_intent = recognizerIntent;
        mWorkerThread = new Thread(new Runnable() {

            @SuppressLint("SimpleDateFormat")
            @Override
            public void run() {

                File fileSavePcm = null;
                FileOutputStream fosSavePcm = null;
                try {
                    Log.d(TAG, "save flag: " + mSaveFlag);
                    // Debug capture names the file by start time in MMdd-HHmmss form and replaces
                    // any file with that name. A failure here is logged, and recognition goes on
                    // without saving.
                    if(mSaveFlag) {
                        Calendar cal = Calendar.getInstance();
                        long timeNow = cal.getTimeInMillis();
                        SimpleDateFormat formatter = new SimpleDateFormat("MMdd-HHmmss");
                        String fileTag = formatter.format(timeNow);

                        mSavePcmName = BASE_WORK_PATH + "/" + fileTag + ".pcm";
                        File dirWork = new File(BASE_WORK_PATH);
                        if(!dirWork.exists())
                            dirWork.mkdirs();

                        fileSavePcm = new File(mSavePcmName);
                        Log.d(TAG, "Save: " + mSavePcmName);
                        if(fileSavePcm.exists()){
                            fileSavePcm.delete();
                        }
                        Log.d(TAG, "run: "+fileSavePcm +fileSavePcm.getAbsolutePath());
                        fosSavePcm =  new FileOutputStream(fileSavePcm);
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }

                try {
                    if (mASREngine == null) {
                        Log.d(TAG, "New ASR engine instance.");
                        mASREngine = DuerSDKFactory.getDuerSDK().getVoiceRecognize();
                    }
                    VoiceInterface.VoiceParam params = new VoiceInterface.VoiceParam();

                    Intent offlineIntent = new Intent();
                    offlineIntent.putExtra("license-file-path", "assets:///offline_license_bd");
                    String asrBaseFilePath = "";
                    if(isDumiASRNormalFileExists){
                        asrBaseFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbd_easr_s1_merge_normal_20151216.dat.so");
                    }else {
                        asrBaseFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbd_easr_s1_merge_normal_20151216.dat.so");
                    }
                    Log.d(TAG,"Dumi ASR Normal File Path : " + asrBaseFilePath);
                    offlineIntent.putExtra("asr-base-file-path", asrBaseFilePath);

                    String grammarFilePath = "";
                    if(isDumiOfflineGrammarFileExists){
                        grammarFilePath = String.format("%s/%s",mContext.getApplicationInfo().nativeLibraryDir,"libbaidu_asr_offline_grammar.dat.so");
                    }else {
                        grammarFilePath = String.format("%s/%s", "/data/data/com.lenovo.menu_assistant/app_libs","libbaidu_asr_offline_grammar.dat.so");
                    }
                    Log.d(TAG,"Dumi Offline Grammar File Path :" + grammarFilePath);
                    offlineIntent.putExtra("grammar", grammarFilePath);
                    // Offline or online choice, grammar unload and slot selection, the same as in
                    // the other two start methods.
                    if (recognizerIntent.hasExtra("commandID")) {
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        Log.d(TAG, "set offline");
                        int cmdId = recognizerIntent.getIntExtra("commandID", -1);
                        Log.d(TAG, "command id: " + cmdId);
                        if(mCommandId != cmdId) {
                            Log.d(TAG,"command id is different uninstallLoadOffline: ");
                            mASREngine.uninstallLoadOffline(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
                        }

                        slotMap = new JSONObject();
                        mCommandId = cmdId;
                        switch (mCommandId) {
                            case 1: {
                                slotMap.put("nowords", slotNosArray);
                                slotMap.put("yeswords", slotYessArray);
                            }
                            break;
                            case 2: {
                                slotMap.put("generalslot", slotCommandsArray);
                                slotMap.put("commonorder", slotContactsOrderArray);
                                slotMap.put("commonname", slotContactsArray);
                            }
                            break;

                            case 4 : {
                                slotMap.put("generalslot",slotPinsArray);
                            }
                            break;
                            default:
                                Log.d(TAG, "invalid command id: " + mCommandId);
                                break;
                        }

                        Log.d(TAG, "slot: " + slotMap.toString());
                        offlineIntent.putExtra("slot-data", slotMap.toString());
                        isOnline = false;
                    } else {
                        isOnline = true;
                        params.setNetworkMode(VoiceInterface.NETWORKMODE.NETWORKMODE_ONLINE);
                        Log.d(TAG, "set online");
                    }

                    params.setOfflineIntent(offlineIntent);
                    params.setVoiceMode(VoiceInterface.VOICEMODE.AUTO_REC);
                    params.setAudioInputMode(VoiceInterface.AUDIOINPUTMODE.INPUTBYTESTREAM);
                    if(isDict)
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_INPUT);
                    else
                        params.setVoiceResultMode(VoiceInterface.VOICERESULTMODE.VOICE_DUER);

                    params.setSampleRate(mSampleRate);
                    mRecorder.setEnableVAD(false, isDict);

                    synchronized (mRecognizingLock) {
                        mIsRecognizing = true;
                        mEosFlag = -1;
                        mPartialResults = null;
                    }
                    // Resets the shared buffer before the recorder starts writing this session's
                    // samples.
                    mDataBuffer.reset();
                    Log.d(TAG, "reset: ");
                    // The two recorder flags come from the is_moto_voice and audio_troubleshooting
                    // extras; each is false when absent.
                    mRecorder.start(recognizerIntent.getBooleanExtra("is_moto_voice", false), recognizerIntent.getBooleanExtra("audio_troubleshooting", false));
                    AnalyticsTracker.getInstance().trackEvent("asr", "dumi-start-recognize", "", 0);
                    // The recorder starts before the engine, so early samples wait in the buffer
                    // until the loop below reads them.
                    mASREngine.startRecognition(mContext, params, mASREngineListener);
                    isCancleRecognition = false;
                    Log.d(TAG, "startVoiceRecognition ok");
                    // A full block of 320 16-bit samples is 640 bytes, or 20 ms at 16000 Hz. The
                    // replay margins in procData4RetryOfflineRecognize count blocks of this size.
                    int size = 320;
                    short[] buffer = new short[size];
                    while (true) {
                        int read = 0;
                        try {
                            synchronized (mDataBuffer) {
                                read = mDataBuffer.readFullShort(buffer, size);
                            }
                            // While data is available the loop runs without sleeping. With nothing
                            // to read, it exits only when the recorder is idle and mIsRecognizing
                            // is false (after a final result, an error or cancel); otherwise it
                            // sleeps 1 ms and polls again. Other exceptions in a pass are logged,
                            // and the loop goes on.
                            if (read > 0) {
                                CheckRmsChange(buffer, read);
                                ProcData(fosSavePcm, buffer, read);
                                continue;
                            } else if (mRecorder.getStatus() == VREngineRecorder.RecordStatus.IDLE) {
                                synchronized (mRecognizingLock) {
                                    if (!mIsRecognizing) break;
                                }
                            }
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            Log.w(TAG, "interrupted");
                            break;
                        } catch (Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                } catch (Exception ex) {
                    synchronized (mRecognizingLock) {
                        if (mIsRecognizing) {
                            try {
                                mIsRecognizing = false;
                                mRecogListener.onError(SpeechRecognizer.ERROR_SERVER);

                            } catch (Exception e) {
                                // ignore it

                            }
                        }
                    }
                    Log.w(TAG, ex);
                }
                // Closes the debug file after the loop, whichever way the loop ended.
                try {
                    if(mSaveFlag) {
                      if(fosSavePcm!= null) {
                        fosSavePcm.close();

                    }
                        fosSavePcm = null;
                        fileSavePcm = null;
                    }
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
                Log.d(TAG, "Exit from decoding thread");
            }
        }, "VR online start thread");
        mWorkerThread.start();
    }
    /**
     * Stops the recorder only and does not touch the engine. REC_END, EXIT and a reported ERROR
     * call it as well.
     */
    public void stopListening() {
        Log.d(TAG, "stopListening");
        mRecorder.stop();
    }

    /**
     * Lets an outside caller end engine input, as the VAD end-of-speech path does. It does nothing
     * after destroy has cleared the engine.
     */
    public void recognitionFinish() {
        if (mASREngine != null) {
            mASREngine.recognitionFinish(mContext);
        }
    }

    /**
     * Stops a running recorder, then clears the flag under the lock so no further listener
     * callbacks fire, and interrupts the worker. On the engine side, it unloads the grammar after
     * an offline start and tracks the cancel event only when a recognition had started, then
     * cancels the engine. The engine steps are skipped after destroy.
     */
    public void cancel() {
        Log.d(TAG, "cancel");
        if (null != mRecorder) {
            if(mRecorder.getStatus() != VREngineRecorder.RecordStatus.IDLE)
                stopListening();
        }

        synchronized (mRecognizingLock) {
            mIsRecognizing = false;
            if (mWorkerThread != null) {
                mWorkerThread.interrupt();
                mWorkerThread = null;
            }
        }

        if (null != mASREngine) {
            if(!this.isOnline) {
                Log.d(TAG,"uninstallLoadOffline: ");
                DuerSDKFactory.getDuerSDK().getVoiceRecognize().uninstallLoadOffline(VoiceInterface.NETWORKMODE.NETWORKMODE_OFFLINE);
            }
            if(!isCancleRecognition) {
                Log.d(TAG,"cancel trackevent");
                AnalyticsTracker.getInstance().trackEvent("asr", "dumi-cancel", "", 0);
            }
            mASREngine.cancelRecognition(mContext);
            isCancleRecognition = true;
        }
    }
    /**
     * Cancels, then releases the engine. A later start creates a new engine through the factory.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        cancel();
        if (mASREngine != null) {
            mASREngine.destory();
            mASREngine = null;
        }
    }
    /**
     * Recorder callback. Each byte pair becomes one sample with the second byte as the high byte
     * (little-endian input): bytes 0x34, 0x12 give 0x1234. An odd trailing byte is dropped, so
     * size 641 yields 320 samples. Samples are written under the buffer's own lock.
     */
    @Override
    public void onReceivedData(byte[] data, int size) {
        if (size == 0)
            return;

        short[] tmpBuf = new short[size / 2];
        for (int i = 0; i < size / 2; i++) {
            ByteBuffer buf = ByteBuffer.allocate(2);
            buf.position(0);
            buf.put(data[i * 2 + 1]);
            buf.put(data[i * 2 + 0]);
            buf.position(0);
            tmpBuf[i] = buf.getShort();
        }
        synchronized (mDataBuffer) {
            mDataBuffer.writeShort(tmpBuf, size / 2);
        }
    }
    /**
     * Reports ERROR_AUDIO once if a recognition is running, then cancels. cancel enters
     * mRecognizingLock again, which a Java monitor allows on the same thread.
     */
    @Override
    public void onRecordError(int errId) {
        Log.d(TAG, "onRecordError");
        synchronized (mRecognizingLock) {
            if (mIsRecognizing) {
                try {
                    mIsRecognizing = false;
                    mRecogListener.onError(SpeechRecognizer.ERROR_AUDIO);

                } catch (Exception e) {
                    // ignore it

                }
            }
            this.cancel();
        }
    }
    /**
     * Maps engine events onto the RecognitionListener. Each listener call checks mIsRecognizing
     * under mRecognizingLock, and each final path clears the flag before calling.
     */
    VoiceInterface.IVoiceEventListener mASREngineListener = new VoiceInterface.IVoiceEventListener() {
        @Override
        public void onVoiceEvent(VoiceInterface.VoiceResult voiceResult) {
            if (null == voiceResult) {
                return;
            }

            switch (voiceResult.getStatus()) {
            case READY: {
                    Log.d(TAG, "VoiceEvent READY");

                    synchronized (mRecognizingLock) {
                        if(mIsRecognizing){
                            try{
                                mPartialResults = null;
                                mRecogListener.onReadyForSpeech(null);
                                mEosFlag = 0;
                            }catch(Exception ex){
                                // ignore it

                            }
                        }
                    }
                }
            break;
            // Copies the count of blocks already sent when speech began; this is the starting
            // point of the replay window.
            case BEGIN: {
                Log.d(TAG, "VoiceEvent BoS");
                bos_index = voice_data_index;
                synchronized (mRecognizingLock) {
                    if(mIsRecognizing){
                        try{
                            mRecogListener.onBeginningOfSpeech();
                        }catch(Exception ex){
                            // ignore it

                        }
                    }
                }
                }
            break;
            // Copies the end-of-speech block count, marks end of speech and stops the recorder.
            // The startListening loop then drains what is left in the buffer and leaves once the
            // session ends.
            case REC_END: {
                Log.d(TAG, "VoiceEvent EoS");
                eos_index = voice_data_index;
                mEosFlag = 1;
                
                synchronized (mRecognizingLock) {
                    if(mIsRecognizing){
                        try{
                            mRecogListener.onEndOfSpeech();
                        }catch(Exception ex){
                            // ignore it

                        }
                    }
                }

                stopListening();
                }
            break;
            case VOLUME:
                break;
            // An empty partial is ignored, so the last non-empty one stays. The bundle is stored
            // even when no recognition runs, but it is forwarded only while one does.
            case PARTIAL: {
                String duerResult = voiceResult.getSpeakText();
                Log.d(TAG, "VoiceEvent partial result: " + duerResult);

                if(!StringUtil.isEmpty(duerResult)) {
                    List<String> result = new ArrayList<String>();
                    result.add(duerResult);

                    synchronized (mRecognizingLock) {
                        mPartialResults = new Bundle();
                        mPartialResults.putStringArrayList(
                                SpeechRecognizer.RESULTS_RECOGNITION,
                                (ArrayList<String>) result);

                        if(mIsRecognizing){
                            mRecogListener.onPartialResults(mPartialResults);
                        }
                    }
                }
            }
            break;
            // A finished result ends the retry cycle and drops the saved audio before the text is
            // handled.
            case FINISH: {
                    retryTimes = 0;
                    retry_intent = null;
                    clearVoiceData();
                    AnalyticsTracker.getInstance().trackEvent("asr", "dumi-finish", "", 0);

                    String duerResult = voiceResult.getSpeakText();
                    Log.i(TAG, "VoiceEvent result[" + duerResult + ']');

                    try {
                        duerResult = duerResult.trim();
                        // For offline grammars other than command 4, every run of digits is
                        // removed, so a result such as abc12 becomes abc. A result that is empty
                        // after this counts as no match.
                        if(!isOnline && mCommandId != 4)
                            duerResult = duerResult.replaceAll("\\d+", "");
                        // Empty text: offline, ERROR_NO_MATCH is reported. Online, the last
                        // partial result is used instead, and ERROR_NO_MATCH is reported only when
                        // there is none or it is blank after trimming.
                        if (StringUtil.isEmpty(duerResult)) {
                            if(!isOnline) {
                                synchronized (mRecognizingLock) {
                                    if (mIsRecognizing) {
                                        try {
                                            mIsRecognizing = false;
                                            mRecogListener
                                                    .onError(SpeechRecognizer.ERROR_NO_MATCH);

                                        } catch (Exception e) {
                                            // ignore it
                                        }
                                    }
                                }
                            }else {
                                if (mPartialResults != null) {
                                    List<String> tmp = mPartialResults
                                            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                                    duerResult = tmp.get(0);
                                    duerResult = duerResult.trim();
                                    Log.d(TAG, "onVoiceEvent: " + duerResult);
                                    String dmResult = voiceResult.getDuerResult();
                                    if (!StringUtil.isEmpty(dmResult)) {
                                        Log.d(TAG, "dumi result: ");
                                        OSBuild.show(TAG, dmResult);
                                    }
                                    // The engine's raw result is stored under this key whether or
                                    // not it is empty.
                                    DataPersistence.setStringData("BDOnlineEngineResultDumi", dmResult);
                                    if (StringUtil.isEmpty(duerResult)) {
                                        // best matched result is null
                                        synchronized (mRecognizingLock) {
                                            if (mIsRecognizing) {
                                                try {
                                                    mIsRecognizing = false;
                                                    mRecogListener
                                                            .onError(SpeechRecognizer.ERROR_NO_MATCH);

                                                } catch (Exception e) {
                                                    // ignore it
                                                }
                                            }
                                        }
                                        return;
                                    }

                                    List<String> result = new ArrayList<String>();
                                    result.add(duerResult);

                                    Bundle results = new Bundle();
                                    results.putStringArrayList(
                                            SpeechRecognizer.RESULTS_RECOGNITION,
                                            (ArrayList<String>) result);

                                    synchronized (mRecognizingLock) {
                                        if (mIsRecognizing) {
                                            try {
                                                mIsRecognizing = false;

                                                // The same bundle goes out first as a partial result
                                                // and then as the final result.
                                                mRecogListener
                                                        .onPartialResults(results);
                                                mRecogListener.onResults(results);

                                            } catch (Exception e) {
                                                // ignore it
                                            }
                                        }
                                    }

                                    return;
                                }

                                // stop recording if recognition is still ON
                                synchronized (mRecognizingLock) {
                                    if (mIsRecognizing) {
                                        try {
                                            mIsRecognizing = false;
                                            mRecogListener
                                                    .onError(SpeechRecognizer.ERROR_NO_MATCH);

                                        } catch (Exception e) {
                                            // ignore it
                                        }
                                    }
                                }
                            }
                            return;
                        }

                        Log.d(TAG, "onVoiceEvent: " + duerResult);
                        String dmResult = voiceResult.getDuerResult();
                        if (!StringUtil.isEmpty(dmResult)) {
                            Log.d(TAG, "dumi result: ");
                            OSBuild.show(TAG, dmResult);
                        }
                        DataPersistence.setStringData("BDOnlineEngineResultDumi", dmResult);

                        List<String> result = new ArrayList<String>();
                        result.add(duerResult);

                        Bundle results = new Bundle();
                        results.putStringArrayList(
                                SpeechRecognizer.RESULTS_RECOGNITION,
                                (ArrayList<String>) result);

                        synchronized (mRecognizingLock) {
                            if (mIsRecognizing) {
                                try {
                                    mIsRecognizing = false;
                                    mRecogListener
                                            .onPartialResults(results);
                                    mRecogListener.onResults(results);

                                } catch (Exception e) {
                                    // ignore it
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // stop recording if recognition is still ON
                        Log.w(TAG, "invalid result: " + duerResult);
                        // Reached, for example, when the engine text is null and trim throws. It
                        // is reported as ERROR_NO_MATCH.
                        synchronized (mRecognizingLock) {
                            if (mIsRecognizing) {
                                try {
                                    mIsRecognizing = false;
                                    mRecogListener.onError(SpeechRecognizer.ERROR_NO_MATCH);

                                } catch (Exception e) {
                                    // ignore it
                                }
                            }
                        }
                    }
                }
            break;

            case ERROR: {
                    AnalyticsTracker.getInstance().trackEvent("asr", "dumi-error", "", 0);

                    Log.d(TAG, "VoiceEvent Error: " + voiceResult.getErrorCode() + " - " + voiceResult.getSubErrorCode());
                    Log.d(TAG, "VoiceEvent ErrorInfo: " + voiceResult.getErrorDesc());

                    Log.d(TAG,"VoiceEvent Error isOnline: " + isOnline);
                    Log.d(TAG,"VoiceEvent Error retry_intent: " + retry_intent);
                    Log.d(TAG,"VoiceEvent Error retryTimes: " + retryTimes);

                    // An offline error with a stored intent is retried once: retryTimes goes from
                    // 0 to 1, and the saved audio is replayed without any report. A second error,
                    // or any online error, resets the counters, drops the saved audio and goes on
                    // to be reported.
                    if(!isOnline && retry_intent != null && retryTimes < MAX_RETRY_TIMES){
                        retryTimes++;
                        retryOfflineRecognize(retry_intent, false);
                        return;
                    }else {
                        retryTimes = 0;
                        retry_intent = null;
                        clearVoiceData();
                    }
                    // A stored partial result wins over the error. It is delivered as the final
                    // result, DumiAdapter's flag is cleared, and the error code is not reported.
                    if(mPartialResults != null){
                        List<String> tmp = mPartialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        String duerResult = tmp.get(0);

                        DumiAdapter.setDmRecogFlag(false);

                        List<String> result = new ArrayList<String>();
                        result.add(duerResult);

                        Bundle results = new Bundle();
                        results.putStringArrayList(
                                SpeechRecognizer.RESULTS_RECOGNITION,
                                (ArrayList<String>) result);

                        synchronized (mRecognizingLock) {
                            if (mIsRecognizing) {
                                try{
                                    mIsRecognizing = false;
                                    mRecogListener.onPartialResults(results);
                                    mRecogListener.onResults(results);

                                }catch(Exception ex){
                                    // ignore it

                                }
                            }
                        }
                        break;
                    }
                    // Sub error 10002 produces no callback. For other codes the recorder stops,
                    // and the listener gets ERROR_NO_MATCH for sub error 10012 during an offline
                    // session, otherwise the mapped error code.
                    if (voiceResult.getSubErrorCode() != 10002) {
                        // stop recording if recognition is still ON
                        synchronized (mRecognizingLock) {
                            if (mIsRecognizing) {
                                try {
                                    int errorCode = voiceResult.getErrorCode();
                                    // Error code 3 is passed to the listener as ERROR_NO_MATCH.
                                    // All other codes pass through unchanged.
                                    if(errorCode == 3)
                                        errorCode = SpeechRecognizer.ERROR_NO_MATCH;
                                    mIsRecognizing = false;
                                    Log.d(TAG, "stop listening while error");
                                    stopListening();
                                    if (voiceResult.getSubErrorCode() == 10012 && !isOnline) {

                                        mRecogListener.onError(SpeechRecognizer.ERROR_NO_MATCH);
                                    } else {
                                        mRecogListener.onError(errorCode);
                                    }
                                } catch (Exception ex) {
                                    Log.w(TAG, ex);
                                }
                            }
                        }
                    }

                }
            break;
            // An engine exit only stops the recorder; listener state and the flag stay as they
            // are.
            case EXIT: {
                    Log.d(TAG, "VoiceEvent exit: ");

                    stopListening();
                }
            break;
            default: {
                Log.d(TAG, "VoiceEvent status: " + voiceResult.getStatus());
                }
            break;
            }
        }
    };
    /**
     * Sends one RMS value per block. Index 0 passes the modulo test and the break then ends the
     * loop, so the first raw sample of the block is reported as the level.
     */
    private void CheckRmsChange(short[] data, int size) {
        for (int i = 0; i < size; i++) {
            if(i % 5 != 0)
                continue;
            if(mRecogListener != null)
                try {
                    mRecogListener.onRmsChanged(data[i]);
                } catch (Exception e) {
                    // ignore it
                }
            
            break;
        }
    }

    /**
     * Feeds caller-supplied bytes at the caller's sample rate, counts the block, and keeps the
     * array reference itself for a possible replay. If the engine is null or the write throws, the
     * block is neither counted nor kept.
     */
    public void sendVoiceData(byte[] data, int size, int sample) {
        try{
                mASREngine.writeAudioByte(data,size,sample);
                voice_data_index ++;
                
                try {
                    voice_data_back.add(data);
                } catch (Exception ex) {
                    Log.d(TAG, "" + ex);
                }
        }catch (Exception e){
            Log.d(TAG, "sendVoiceData exception : " + e);
        }
    }

    /**
     * Converts samples to little-endian bytes. putShort writes 0x1234 as 0x12, 0x34 in the
     * big-endian scratch buffer, and the two get calls copy them out as 0x34, 0x12. The block then
     * goes to the engine, the replay list and the optional debug file; 320 samples give 640 bytes.
     */
    public void ProcData(FileOutputStream fos, short[] data, int size) {
        ByteBuffer buf = ByteBuffer.allocate(size * 2);
        ByteBuffer bufShort = ByteBuffer.allocate(2);

        for (int i = 0; i < size; i++) {
            bufShort.position(0);
            bufShort.putShort(data[i]);

            buf.put(bufShort.get(1));
            buf.put(bufShort.get(0));
        }

        // push data to ASR engine
        try {
            // Any failure in the engine write or the file write is swallowed, so the read loop
            // keeps going.
            if (mEosFlag <= 1) {
                mASREngine.writeAudioByte(buf.array(), buf.capacity(), mSampleRate);
                voice_data_index ++;

                try {
                    voice_data_back.add(buf.array());
                } catch (Exception ex) {
                    Log.d(TAG, "" + ex);
                }

                if (fos != null) {
                    fos.write(buf.array(), 0, buf.capacity());
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replays saved blocks from 25 before the BEGIN count to 10 past the REC_END count, clamped to
     * the list. With bos 40, eos 100 and 120 saved blocks it sends blocks 15 through 109; with bos
     * 10 it starts at 0. For 20 ms recorder blocks the margins are 500 ms and 200 ms. An exception
     * stops the replay early.
     */
    private void procData4RetryOfflineRecognize(){
        Log.d(TAG, " procData4RetryOfflineRecognize ");
        Log.d(TAG, "bos_index: " + bos_index);
        Log.d(TAG, "eos_index: " + eos_index);
        Log.d(TAG, "voice_data_back: " + voice_data_back.size());
        int begin_index = bos_index - 25 > 0 ? bos_index -25 : 0 ;
        int end_index = eos_index + 10 < voice_data_back.size() ?  eos_index + 10 : voice_data_back.size();
        Log.d(TAG, "begin_index : " + begin_index);
        Log.d(TAG, "end_index : " + end_index);
        try {
            for (int i = begin_index; i < end_index ; i++) {
                byte[] temp = voice_data_back.get(i);
                mASREngine.writeAudioByte(temp, temp.length, mSampleRate);
            }
        }catch (Exception e){
            Log.d(TAG, "procData4RetryOfflineRecognize e : " + e.toString());
        }
        Log.d(TAG, "end voice_data_back ");
    }
}
