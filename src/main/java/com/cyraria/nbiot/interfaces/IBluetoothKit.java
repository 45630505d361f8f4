/*
 * Declares the Bluetooth SDK's operations: setup with an Android Context, a debug toggle,
 * scanning, connecting by MAC address with key and uid, disconnecting, and vehicle commands and
 * queries. Scan, connect, command and query methods report through the listener passed in, while
 * init, debugEnabled and disConnect take none.
 */
package com.cyraria.nbiot.interfaces;

import android.content.Context;

public interface IBluetoothKit {

    void init(Context context);

    void debugEnabled(boolean enable);

    void scanDevice(OnDeviceFindListener listener);

    void connect(String macAddress ,String key, String uid, OnConnectionStateChangeListener listener);

    void disConnect();

    void lock(OnLockListener listener);

    void unLock(OnUnlockListener listener);

    void queryIoTInformation(OnQueryIoTInfoListener listener);

    void queryVehicleInformation(OnQueryVehicleInfoListener listener);

    void openBatteryCover(OnOpenBatteryCoverListener listener);

    void openSaddle(OnOpenSaddleListener listener);

    void openTailBox(OnOpenTailBoxListener listener);
}
