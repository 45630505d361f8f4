/*
 * Callback that receives a BluetoothDevice found while scanning.
 */
package com.cyraria.nbiot.interfaces;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceFindListener {
    void onFindDevice(BluetoothDevice bluetoothDevice);
}
