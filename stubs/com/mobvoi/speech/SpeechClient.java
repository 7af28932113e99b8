// Stand-in for the Wenwen cloud question-answering service. The answer is what the caller gave
// for that query (setAnswer), delivered on another thread as a network would; none is onError.
package com.mobvoi.speech;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechClient {
    private static final SpeechClient sInstance = new SpeechClient();
    private static final Map<String, String> sAnswers = new ConcurrentHashMap<>();

    public static SpeechClient getInstance() {
        return sInstance;
    }

    /** The service's answer (JSON text) for this query. */
    public static void setAnswer(String query, String answer) {
        sAnswers.put(query, answer);
    }

    public static void clearAnswers() {
        sAnswers.clear();
    }

    public void init(Context context, String appKey) {
    }

    public void unInit() {
    }

    public void startTextSearch(final String query, final SearchListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                listener.onBeginSearch();
                String answer = sAnswers.get(query);
                if (answer == null) {
                    listener.onError(1);
                } else {
                    listener.onResult(answer);
                }
            }
        }, "wenwen search").start();
    }
}
