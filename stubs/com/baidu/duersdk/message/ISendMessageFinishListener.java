// Stand-in for the Duer SDK's send-status callback.
package com.baidu.duersdk.message;

import com.baidu.duersdk.datas.DuerMessage;

import org.json.JSONObject;

public interface ISendMessageFinishListener {
    enum MSG_SENDSTATUS {
        MSG_SENDSUCCESS, MSG_SENDFAILURE
    }

    void messageSendStatus(MSG_SENDSTATUS status, DuerMessage duerMessage, JSONObject errorJson);
}
