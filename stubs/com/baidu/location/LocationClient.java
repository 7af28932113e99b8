// Stand-in for the Baidu location service, a device: start() delivers the fix it was given
// (setFix) to the registered listener on another thread.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
    private static volatile BDLocation sFix;
    private BDLocationListener mListener;

    public static void setFix(BDLocation fix) {
        sFix = fix;
    }

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListener = listener;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        final BDLocation fix = sFix;
        final BDLocationListener listener = mListener;
        if (fix == null || listener == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                listener.onReceiveLocation(fix);
            }
        }, "location").start();
    }

    public void stop() {
    }
}
