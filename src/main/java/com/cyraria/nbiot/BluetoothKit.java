/*
 * Public facade for controlling a vehicle over Bluetooth LE, where init builds the
 * BluetoothKitImpl core that every other method needs. Connecting, disconnecting and scanning work
 * directly on the core's shared BleConnection fields. Lock, unlock, the information queries and
 * the battery cover, saddle and tail box commands are handed to the core and then logged. Results
 * reach the caller only through the listener passed to each method.
 */
package com.cyraria.nbiot;

import app.ble.kit.BleConnection;
import app.ble.kit.BluetoothKitImpl;
import app.ble.kit.KitEventSink;
import app.exception.SdkException;
import app.log.LoggerApi;
import app.log.SdkLogger;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.cyraria.nbiot.interfaces.ConnectionState;
import com.cyraria.nbiot.interfaces.IBluetoothKit;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

import java.util.ArrayList;

/**
 * NB-IoT vehicle control
 *
 */

public final class BluetoothKit implements IBluetoothKit {

    /**
     * Set only by init() and checked by hasInit() at the start of every other method.
     */
    public boolean hasInit = false;

    public BluetoothKitImpl bluetoothKitCore;

    public LoggerApi logger = SdkLogger.getInstance();

    /**
     * Returns true or throws SdkException, so the !hasInit() guards never take their return
     * branch. Any call before init() throws instead.
     */
    private boolean hasInit() {
        if (hasInit) {
            return true;
        }
        throw new SdkException("BluetoothControl::Init::Invoke init() first!");
    }

    @Override
    public void init(Context context) {
        // Each call replaces the core, so state held by an earlier core, such as an open GATT, is
        // no longer reachable from here.
        bluetoothKitCore = new BluetoothKitImpl();
        bluetoothKitCore.init(context);
        hasInit = true;
    }

    @Override
    public void debugEnabled(boolean enable) {
        if (!hasInit()) return;
        ((SdkLogger) logger).setLogEnabled(enable);
        // Logged after the flag is set, so this line appears only when logging is being enabled.
        logger.info("NBBleSDK::", "[BluetoothControl openLog]");
    }

    @Override
    public void connect(String deviceMac, String deviceKey, String deviceIMEI, OnConnectionStateChangeListener connectionListener) {
        if (!hasInit()) return;
        // state 2 reports a failed connection
        if (TextUtils.isEmpty(deviceMac)) {
            logger.error("NBBleSDK::", "deviceMac can't be empty");
            connectionListener.onConnectionStateChange(ConnectionState.STATE_CONNECTED_FAILED);
            return;
        }
        if (TextUtils.isEmpty(deviceKey)) {
            logger.error("NBBleSDK::", "deviceKey can't be empty");
            connectionListener.onConnectionStateChange(ConnectionState.STATE_CONNECTED_FAILED);
            return;
        }
        if (TextUtils.isEmpty(deviceIMEI)) {
            logger.error("NBBleSDK::", "deviceIMEI can't be empty");
            connectionListener.onConnectionStateChange(ConnectionState.STATE_CONNECTED_FAILED);
            return;
        }
        // The listener, key and address are stored on the shared connection before the GATT is
        // opened, replacing any values from an earlier connect.
        BleConnection connection = bluetoothKitCore.connection;
        connection.connectionListener = connectionListener;
        connection.keyHolder = new KitEventSink(bluetoothKitCore);
        connection.commandArg = deviceKey;
        connection.deviceAddress = deviceMac;
        // Without an adapter only the fields are set, and no connection is attempted.
        if (connection.bluetoothAdapter != null) {
            connection.stopScan();
            BluetoothDevice remoteDevice = connection.bluetoothAdapter.getRemoteDevice(connection.deviceAddress);
            // Any previous GATT client is closed first so only one is held. connectGatt with
            // autoConnect false makes a direct connection attempt.
            if (connection.bluetoothGatt != null) {
                connection.bluetoothGatt.close();
                connection.bluetoothGatt = null;
            }
            connection.bluetoothGatt = remoteDevice.connectGatt(connection.context, false, connection.gattCallback);
        }
        logger.info("NBBleSDK::", "[BluetoothControl connect] [deviceMac:" + deviceMac + "]");
    }

    @Override
    public void disConnect() {
        if (!hasInit()) return;
        BleConnection connection = bluetoothKitCore.connection;
        // The GATT object is disconnected but kept, and the next connect() closes it. The scanned
        // list is cleared only when a GATT exists.
        connection.connected = false;
        connection.stopScan();
        if (connection.bluetoothGatt != null) {
            connection.bluetoothGatt.disconnect();
            if (connection.scannedDevices != null) {
                connection.scannedDevices.clear();
            }
        }
        logger.info("NBBleSDK::", "[BluetoothControl disConnect]");
    }

    @Override
    public void scanDevice(OnDeviceFindListener findListener) {
        if (!hasInit()) return;
        BleConnection connection = bluetoothKitCore.connection;
        // Returns silently without an adapter. Otherwise any running scan is stopped and a fresh
        // result list is started before scanning.
        if (connection.bluetoothAdapter == null) return;
        connection.deviceFindListener = findListener;
        connection.stopScan();
        connection.scannedDevices = new ArrayList<>();
        connection.bluetoothAdapter.startLeScan(connection.leScanCallback);
    }

    @Override
    public void lock(OnLockListener lockListener) {
        if (!hasInit()) return;
        // Handed to the core, like the other commands below, with the log line written once that
        // call returns.
        bluetoothKitCore.lock(lockListener);
        logger.info("NBBleSDK::", "[BluetoothControl lock()]");
    }

    @Override
    public void unLock(OnUnlockListener unlockListener) {
        if (!hasInit()) return;
        bluetoothKitCore.unLock(unlockListener);
        logger.info("NBBleSDK::", "[BluetoothControl unLock()]");
    }

    @Override
    public void queryIoTInformation(OnQueryIoTInfoListener queryIoTInfoListener) {
        if (!hasInit()) return;
        bluetoothKitCore.queryIoTInformation(queryIoTInfoListener);
        logger.info("NBBleSDK::", "[BluetoothControl getIotInfo()]");
    }

    @Override
    public void queryVehicleInformation(OnQueryVehicleInfoListener vehicleInfoListener) {
        if (!hasInit()) return;
        bluetoothKitCore.queryVehicleInformation(vehicleInfoListener);
        logger.info("NBBleSDK::", "[BluetoothControl getVehicleMessage()]");
    }

    @Override
    public void openBatteryCover(OnOpenBatteryCoverListener onOpenBatteryCoverListener) {
        if (!hasInit()) return;
        bluetoothKitCore.openBatteryCover(onOpenBatteryCoverListener);
        logger.info("NBBleSDK::", "[BluetoothControl unlockBatteryCover()]");
    }


    @Override
    public void openSaddle(OnOpenSaddleListener onOpenSaddleListener) {
        if (!hasInit()) return;
        bluetoothKitCore.openSaddle(onOpenSaddleListener);
        logger.info("NBBleSDK::", "[BluetoothControl unlockSaddle()]");
    }

    @Override
    public void openTailBox(OnOpenTailBoxListener onOpenTailBoxListener) {
        if (!hasInit()) return;
        bluetoothKitCore.openTailBox(onOpenTailBoxListener);
        logger.info("NBBleSDK::", "[BluetoothControl unlockTailBox()]");
    }


}
