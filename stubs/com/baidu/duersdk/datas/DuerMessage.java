// Stand-in for the Duer SDK's sent-message record.
package com.baidu.duersdk.datas;

public class DuerMessage {
    private final String bubbleRawData;

    public DuerMessage(String bubbleRawData) {
        this.bubbleRawData = bubbleRawData;
    }

    public String getBubble_raw_data() {
        return bubbleRawData;
    }
}
