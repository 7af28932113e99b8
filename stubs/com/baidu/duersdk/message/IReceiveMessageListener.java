// Stand-in for the Duer SDK's reply callback.
package com.baidu.duersdk.message;

public interface IReceiveMessageListener {
    void messageReceive(String message);
}
