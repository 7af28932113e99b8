// Stand-in for the Duer SDK's upload service: keeps what it receives and reports success.
package com.baidu.duersdk.upload;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadInterface {
    public enum UploadType {
        CONTACTS
    }

    public interface UploadCallBack {
        void onSucess();

        void onFailure(int errCode, String msg);
    }

    /** Every JSON payload received, in order. */
    public static final List<String> sReceived = new CopyOnWriteArrayList<>();

    public void uploadInfo(UploadType type, final String json, Context context, final UploadCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                sReceived.add(json);
                callBack.onSucess();
            }
        }, "duer upload").start();
    }
}
