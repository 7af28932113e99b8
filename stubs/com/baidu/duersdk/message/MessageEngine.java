// Stand-in for the Duer cloud dialogue service. A reply is what the caller gave for that query
// (setReply), delivered on another thread as a network would; no reply given is a send failure.
// hold() keeps messages back until release(), as a slow network would.
package com.baidu.duersdk.message;

import com.baidu.duersdk.datas.DuerMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class MessageEngine {
    private static final Map<String, String> sReplies = new ConcurrentHashMap<>();
    private static volatile CountDownLatch sHeld = new CountDownLatch(0);
    private volatile IReceiveMessageListener mReceiveListener;

    /** The service's reply (a JSON object) for this query. */
    public static void setReply(String query, String reply) {
        sReplies.put(query, reply);
    }

    public static void clearReplies() {
        sReplies.clear();
    }

    public static void hold() {
        sHeld = new CountDownLatch(1);
    }

    public static void release() {
        sHeld.countDown();
    }

    public void setReceiveMessageListener(IReceiveMessageListener listener) {
        mReceiveListener = listener;
    }

    public void sendMessage(final SendMessageData data, final ISendMessageFinishListener finishListener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                    sHeld.await();
                    String clientMsgId = UUID.randomUUID().toString();
                    JSONObject bubble = new JSONObject().put("client_msg_id", clientMsgId);
                    DuerMessage message = new DuerMessage(bubble.toString());
                    String reply = sReplies.get(data.getQuery());
                    if (reply == null) {
                        finishListener.messageSendStatus(ISendMessageFinishListener.MSG_SENDSTATUS.MSG_SENDFAILURE,
                                message, new JSONObject().put("error", "no reply"));
                        return;
                    }
                    finishListener.messageSendStatus(ISendMessageFinishListener.MSG_SENDSTATUS.MSG_SENDSUCCESS, message, null);
                    JSONObject json = new JSONObject(reply);
                    json.put("se_query", data.getQuery());
                    json.put("client_msg_id", clientMsgId);
                    if (mReceiveListener != null) {
                        mReceiveListener.messageReceive(json.toString());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, "duer message").start();
    }
}
