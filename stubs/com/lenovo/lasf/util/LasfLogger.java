// Stand-in for the LASF logging helper: logs.
package com.lenovo.lasf.util;

import android.util.Log;

public class LasfLogger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
