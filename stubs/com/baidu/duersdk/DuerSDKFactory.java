// Stand-in for the Duer cloud SDK (recognizer and dialogue service): hands out the one DuerSDK.
package com.baidu.duersdk;

public class DuerSDKFactory {
    private static final DuerSDK sDuerSDK = new DuerSDK();

    public static DuerSDK getDuerSDK() {
        return sDuerSDK;
    }
}
