// Stand-in for the Wenwen question-answering SDK's search callback.
package com.mobvoi.speech;

public interface SearchListener {
    void onBeginSearch();

    void onResult(String result);

    void onError(int errorCode);
}
