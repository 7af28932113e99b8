// Stand-in for the LASF Bluetooth helper, over the platform BluetoothAdapter.
package com.lenovo.lasf.util;

import android.bluetooth.BluetoothAdapter;

public class BlueUtil {
    public static boolean isBluetoothAvaliable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
