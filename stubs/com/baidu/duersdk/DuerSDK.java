// Stand-in for the Duer cloud SDK: its message engine, recognizer and upload parts.
package com.baidu.duersdk;

import android.content.Context;
import android.util.Log;

import com.baidu.duersdk.message.MessageEngine;
import com.baidu.duersdk.upload.UploadInterface;
import com.baidu.duersdk.voice.VoiceInterface;

public class DuerSDK {
    private final MessageEngine mMessageEngine = new MessageEngine();
    private final VoiceInterface mVoice = new VoiceInterface();
    private final UploadInterface mUpload = new UploadInterface();

    public void initSDK(Context context, String appId, String appKey) {
        Log.d("DuerSDK", "initSDK " + appId);
    }

    public MessageEngine getMessageEngine() {
        return mMessageEngine;
    }

    public VoiceInterface getVoiceRecognize() {
        return mVoice;
    }

    public UploadInterface getUpload() {
        return mUpload;
    }
}
