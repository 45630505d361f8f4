/*
 * Carries out the IBluetoothKit operations by turning each request into an encoded frame and
 * handing it to a BleConnection. init must run first, because it creates the session and the
 * connection that the other methods dereference. Each command method checks its permission through
 * NBIotBle, stores the caller's listener in a field of the connection, builds the frame with
 * CommandCodec under the session key and sends it. Without a key the frame passed on is null.
 * Without permission the listener gets RESULT_NO_PERMISSION and nothing is sent.
 */
package app.ble.kit;

import android.content.Context;
import android.os.Handler;

import com.cyraria.nbiot.NBIotBle;
import com.cyraria.nbiot.enumation.CommandPermissionEnum;
import com.cyraria.nbiot.enumation.CommandResultEnum;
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

import app.ble.codec.CommandCodec;
import app.ble.codec.CommandSession;
import app.log.LoggerApi;
import app.log.SdkLogger;

/**
 * Interactive tools for Bluetooth(蓝牙交互工具)
 */
public class BluetoothKitImpl implements IBluetoothKit {


    /**
     * Every operation shares this object and reads or writes its listeners, scan state and GATT
     * handle directly.
     */
    public BleConnection connection;
    /**
     * Supplies the key byte, which must be set through setKey before any command method can build
     * a frame.
     */
    public CommandSession session;
    public LoggerApi logger = SdkLogger.getInstance();

    @Override
    public void init(Context context) {
        this.session = new CommandSession();
        this.connection = new BleConnection(context);
        logger.info("NBBleSDK::", "BluetoothKitCore init success!");
    }

    @Override
    public void debugEnabled(boolean debug) {
    }

    @Override
    public void connect(String macAddress, String key, String uid, OnConnectionStateChangeListener listener) {
    }


    @Override
    public void unLock(OnUnlockListener listener) {

        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_UNLOCK)) {
            connection.unlockListener = listener;
            byte[] command;
            if (session.hasKey()) {
                // Payload layout: byte 0 is 1, bytes 1-4 are the ASCII of "1129", bytes 5-8 are
                // the low four bytes of the seconds timestamp, and byte 9 stays 0.
                byte[] unlockCode = "1129".getBytes();
                long time = System.currentTimeMillis() / 1000L;
                // 8-byte big-endian timestamp in seconds
                byte[] timeBytes = new byte[8];
                // Each pass stores the lowest byte and then shifts it out, filling from index 7
                // down. For time 0x12345678 the array ends as 00 00 00 00 12 34 56 78, and
                // content[5..8] becomes 12 34 56 78.
                for (int i = 7; i > 0; i--) {
                    timeBytes[i] = (byte) time;
                    time >>>= 8;
                }
                timeBytes[0] = (byte) time;
                byte[] content = new byte[10];
                content[0] = 1;
                System.arraycopy(unlockCode, 0, content, 1, unlockCode.length);
                // lower four bytes of the timestamp
                System.arraycopy(timeBytes, 4, content, 5, 4);
                command = CommandCodec.encodeFrame((byte) 0x05, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else if (listener != null) {
            listener.onUnlockFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "Unlock Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void lock(OnLockListener listener) {

        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_LOCK)) {
            connection.lockListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[1];
                content[0] = 1;
                // Lock is command 0x15 with the one-byte payload 1.
                command = CommandCodec.encodeFrame((byte) 0x15, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else {
            if (listener != null)
                listener.onLockFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "Lock Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void disConnect() {
        // connected is cleared before the GATT disconnect, and the scanned list is cleared only
        // when a GATT handle exists.
        connection.connected = false;
        connection.stopScan();
        if (connection.bluetoothGatt != null) {
            connection.bluetoothGatt.disconnect();
            if (connection.scannedDevices != null) {
                connection.scannedDevices.clear();
            }
        }
    }

    @Override
    public void scanDevice(OnDeviceFindListener listener) {
        // Without an adapter the call does nothing and the listener is not stored. Otherwise any
        // running scan is stopped and the device list is replaced before scanning starts, so
        // earlier results are dropped.
        if (this.connection.bluetoothAdapter != null) {
            this.connection.deviceFindListener = listener;
            this.connection.stopScan();
            this.connection.scannedDevices = new ArrayList<>();
            this.connection.bluetoothAdapter.startLeScan(this.connection.leScanCallback);
        }
    }

    @Override
    public void queryIoTInformation(OnQueryIoTInfoListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_IOT_INFO)) {
            this.connection.iotInfoListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[1];
                content[0] = 1;
                // IoT information is queried with command 0x31 and the payload 1.
                command = CommandCodec.encodeFrame((byte) 0x31, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else {
            if (listener != null)
                listener.onQueryIoTInfoFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "QueryIotInfo Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void queryVehicleInformation(OnQueryVehicleInfoListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_VEL_INFO)) {
            this.connection.vehicleInfoListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[1];
                content[0] = 1;
                // Vehicle information is queried with command 0x60 and the payload 1.
                command = CommandCodec.encodeFrame((byte) 0x60, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else {
            if (listener != null)
                listener.onQueryVehicleInfoFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "QueryVehicleMessage Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void openBatteryCover(final OnOpenBatteryCoverListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_BATTERY_COVER)) {
            this.connection.batteryCoverListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[1];
                content[0] = 5;
                // Opening the battery cover is command 0x81 with the payload 5.
                command = CommandCodec.encodeFrame((byte) 0x81, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
            // follow-up command sent 200 ms after opening the battery cover
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] followUpCommand;
                    // The key is checked again when the delayed task runs, so if no key is set at
                    // that moment, null is sent in place of the 0xc0 frame.
                    if (session.hasKey()) {
                        byte[] content = new byte[1];
                        content[0] = 1;
                        followUpCommand = CommandCodec.encodeFrame((byte) 0xc0, content, session.key.byteValue());
                    } else {
                        followUpCommand = null;
                    }
                    connection.sendCommand(followUpCommand);
                }
            }, 200);
        } else {
            if (listener != null)
                listener.OnOpenBatteryCoverFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "OpenBatteryCover Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());

        }

    }

    @Override
    public void openSaddle(OnOpenSaddleListener listener) {
        // The saddle and the tail box share command 0xc3 and the mechanical lock permission. The
        // first payload byte picks the target, 2 here and 3 in openTailBox, and the second byte is
        // 1.
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_MECH_LOCK)) {
            this.connection.saddleListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[2];
                content[0] = 2;
                content[1] = 1;
                command = CommandCodec.encodeFrame((byte) 0xc3, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else {
            if (listener != null)
                listener.onOpenSaddleFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "OpenSaddle Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }

    @Override
    public void openTailBox(OnOpenTailBoxListener listener) {
        if (NBIotBle.getInstance().hasPermission(CommandPermissionEnum.PERMISSION_MECH_LOCK)) {
            this.connection.tailBoxListener = listener;
            byte[] command;
            if (session.hasKey()) {
                byte[] content = new byte[2];
                // Target 3 differs from openSaddle only in this byte and in the listener field it
                // fills.
                content[0] = 3;
                content[1] = 1;
                command = CommandCodec.encodeFrame((byte) 0xc3, content, session.key.byteValue());
            } else {
                command = null;
            }
            connection.sendCommand(command);
        } else {
            if (listener != null)
                listener.onOpenTailBoxFail(CommandResultEnum.RESULT_NO_PERMISSION.getCode(), CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
            logger.debug("NBBleSDK::", "OpenTailBox Error--Error Code:" + CommandResultEnum.RESULT_NO_PERMISSION.getCode() + "，Error:" + CommandResultEnum.RESULT_NO_PERMISSION.getMsg());
        }
    }


}
