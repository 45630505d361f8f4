/*
 * Manages one BLE link to a vehicle: scanning, GATT setup, sending command frames and passing
 * decoded replies to listeners. After a successful connection, GattCallback raises priority and
 * requests an MTU; the MTU callback starts discovery, which stores the write characteristic and
 * schedules NotifyEnableTask, which then schedules SendCommandTask to send commandArg.
 * Notifications go as Messages to handler, which checks the trailing checksum, decodes the frame
 * and hands it to handleResponse. The connected flag, writeCharacteristic and the listeners are
 * shared by the GATT callbacks, handler and callers of sendCommand.
 */
package app.ble.kit;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import nbiot.ble.BleUuids;
import app.ble.codec.Checksum;
import app.ble.codec.CommandCodec;
import app.ble.codec.CommandSession;
import app.log.LoggerApi;
import app.log.SdkLogger;
import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.ConnectionState;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * All fields are public and are read or set directly by the nested callback, the tasks and outside
 * code. scannedDevices, bluetoothGatt, deviceAddress, commandArg, keyHolder and the listeners are
 * never assigned here, so they must be set before the scan, send and response paths read them.
 * connected gates sendCommand: it turns true only at the end of service discovery and false on a
 * disconnect or a failed state change.
 */
public class BleConnection {
    // 读写锁
    public ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public Context context;
    // 蓝牙适配器
    public BluetoothAdapter bluetoothAdapter;
    // 用于存放扫描到的设备
    public List<BluetoothDevice> scannedDevices;
    // 蓝牙GATT连接
    public BluetoothGatt bluetoothGatt;
    // 设备MAC地址
    public String deviceAddress;
    // 命令参数
    public String commandArg;

    public LoggerApi logger;
    // 是否已连接成功
    public boolean connected = false;
    // 写特征值
    public BluetoothGattCharacteristic writeCharacteristic = null;
    // 命令组合器
    public CommandSession commandBuilder;
    // 扫描设备回调
    public OnDeviceFindListener deviceFindListener;
    // 蓝牙连接状态改变回调
    public OnConnectionStateChangeListener connectionListener;
    // 锁车回调
    public OnLockListener lockListener;
    // 解锁车回调
    public OnUnlockListener unlockListener;
    // 查询物联网数据回调
    public OnQueryIoTInfoListener iotInfoListener;
    // 查询车辆状态回调
    public OnQueryVehicleInfoListener vehicleInfoListener;
    // 打开后备箱回调
    public OnOpenTailBoxListener tailBoxListener;
    // 打开车座回调
    public OnOpenSaddleListener saddleListener;
    // 打开电池仓回调
    public OnOpenBatteryCoverListener batteryCoverListener;

    //region 接收扩散操作
    public BleEventSink keyHolder;
    //endregion

    public BleConnection(Context context) {
        // The adapter comes from the system BluetoothManager and is null on hardware without
        // Bluetooth, which stopScan and NotifyEnableTask check for.
        this.context = context;
        logger = SdkLogger.getInstance();
        commandBuilder = new CommandSession();
        BluetoothManager mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
    }

    //region 发送、接收消息

    public final BluetoothGattCallback gattCallback = new GattCallback(this);

    //region class注释

    /**
     * 蓝牙通信回调函数
     */
    public class GattCallback extends BluetoothGattCallback {
        /**
         * Outer connection, kept so NotifyEnableTask can reach the adapter, logger and handler
         * through this callback.
         */
        public final BleConnection connection;

        public GattCallback(BleConnection conn) {
            this.connection = conn;
        }

        /**
         * Only GATT_SUCCESS with STATE_CONNECTED moves setup on; STATE_CONNECTED is not reported
         * to connectionListener here but only after a successful key reply (0x01) in
         * handleResponse. A non-success status clears connected, passes the raw newState to the
         * listener and closes the GATT object.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // 连接状态改变
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 连接成功
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 连接设备成功
                    logger.debug("NBBleSDK::", "  Connect device : [" + deviceAddress + "] success");
                    // 停止扫描
                    stopScan();

                    // Service discovery is started from onMtuChanged, not here, so setup goes on
                    // only once the MTU callback arrives.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // 修改MTU的值
                    gatt.requestMtu(251);
                    // 当连接断开
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // After close the BluetoothGatt object cannot be reused, so reconnecting needs
                    // a new one.
                    connected = false;
                    if (connectionListener != null) {
                        connectionListener.onConnectionStateChange(ConnectionState.STATE_DISCONNECTED);
                    }
                    logger.debug("NBBleSDK::", "device : [" + deviceAddress + "] disconnect");
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                // 连接失败--断开蓝牙
                connected = false;
                if (connectionListener != null) {
                    connectionListener.onConnectionStateChange(newState);
                }
                logger.debug("NBBleSDK::", "device : [" + deviceAddress + "] " + newState);
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts whatever the MTU status is, so a refused MTU request still
            // continues setup.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.debug("NBBleSDK::", "onServicesDiscovered::status::" + status);
            // Each characteristic of each service is checked: a notify UUID match schedules its
            // own NotifyEnableTask 100 ms later, each of which later schedules a send, and a write
            // UUID match is stored for sendCommand, the last match winning.
            for (int i = 0; i < gatt.getServices().size(); i++) {
                for (int j = 0; j < gatt.getServices().get(i).getCharacteristics().size(); j++) {
                    logger.debug("NBBleSDK::", "onServicesDiscovered::UUID::" + gatt.getServices().get(i).getCharacteristics().get(j).getUuid());
                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.notifyCharacteristicUuid)) {
                        BluetoothGattCharacteristic notifyCharacteristic = gatt.getServices().get(i).getCharacteristics().get(j);

                        handler.postDelayed(new NotifyEnableTask(this, gatt, notifyCharacteristic), 100);
                    }
                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.writeCharacteristicUuid)) {
                        writeCharacteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                    }
                }
            }
            // Set even when status is not GATT_SUCCESS or no characteristic matched; sendCommand
            // checks writeCharacteristic for null on its own.
            connected = true;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful writes to the command characteristic are logged; failures reach no
            // listener.
            if (BleUuids.writeCharacteristicUuid.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.debug("NBBleSDK::", "CharacteristicWriteSuccess");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The reply bytes go into a Bundle under "data" and are sent to handler, so decoding
            // and listener calls run on the handler's looper thread rather than the GATT callback
            // thread. Empty values are dropped here.
            if (BleUuids.notifyCharacteristicUuid.equals(characteristic.getUuid())) {
                if (characteristic.getValue().length <= 0) {
                    return;
                }
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", characteristic.getValue());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

        //region class注释

        /**
         * 设置特征值Notification任务
         */
        public class NotifyEnableTask implements Runnable {
            public final GattCallback callback;
            public final BluetoothGatt gatt;
            public final BluetoothGattCharacteristic characteristic;

            public NotifyEnableTask(GattCallback callback, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                this.callback = callback;
                this.gatt = gatt;
                this.characteristic = characteristic;
            }

            @Override
            public void run() {
                BleConnection conn = callback.connection;

                // Returns without scheduling any send when the adapter is missing.
                if (conn.bluetoothAdapter == null || gatt == null) {
                    return;
                }
                // 设置Notify
                // This only affects local callbacks; the device sends nothing until a descriptor
                // below is written.
                boolean success = gatt.setCharacteristicNotification(characteristic, true);
                // On failure nothing else happens: no descriptor is written and no command is
                // sent.
                if (!success) {
                    conn.logger.debug("NBBleSDK::", "Setting proper notification status for characteristic failed!");
                } else {
                    conn.logger.debug("NBBleSDK::", "setCharacteristicNotification success!");
                    // 按特征值属性写入描述符，开启通知或指示
                    List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
                    // For each non-null descriptor NOTIFY is preferred over INDICATE when both
                    // bits are set; with neither set the descriptor is written with the value it
                    // already holds. All descriptors are written this way, and SendCommandTask is
                    // then posted so the first command goes out 500 ms after these writes are
                    // issued.
                    for (BluetoothGattDescriptor descriptor : descriptorList) {
                        if (descriptor != null) {
                            int charaProp = characteristic.getProperties();
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            gatt.writeDescriptor(descriptor);
                        }
                    }

                    // 延时发送命令

                    conn.handler.postDelayed(new SendCommandTask(conn), 500);
                }

            }
        }

        //endregion
    }
    //endregion

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that creates this BleConnection, and that thread must have one.
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void handleMessage(@NonNull Message msg) {
            byte[] value = msg.getData().getByteArray("data");
            // A missing "data" entry, any exception from unwrapFrame, or a null from decodeFrame
            // (through requireNonNull) ends in the catch and the frame is dropped without a log.
            try {
                // 校验
                CommandCodec.unwrapFrame(value);
                // The last byte is the checksum of all bytes before it: for a 6-byte value, bytes
                // 0 to 4 go to Checksum.compute and the result must equal byte 5. The return of
                // unwrapFrame plays no part in this check.
                byte[] noCheckSum = new byte[value.length - 1];
                System.arraycopy(value, 0, noCheckSum, 0, noCheckSum.length);
                boolean validatePass = Checksum.compute(noCheckSum) == (value[value.length - 1]);

                // A mismatch only logs the match-key failure code; no listener is called.
                if (validatePass) {
                    //校验成功
                    handleResponse(Objects.requireNonNull(CommandCodec.decodeFrame(value)));
                } else {
                    //校验失败
                    logger.debug("NBBleSDK::", "Match key error--Error Code:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getCode());
                }
            } catch (Exception e) {
            }
        }
    };

    //endregion


    //region 外部调用方法

    /**
     * 外部调用发送命令方法
     * @param command   二进制指令数据
     */
    public void sendCommand(byte[] command) {
        // Not connected, no write characteristic or no bluetoothGatt each end the call with only a
        // log entry; the caller gets no result to tell.
        if (!connected) {
            logger.error("NBBleSDK::", "Error Code:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getCode() +
                    ",Error Msg:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getMsg());
            return;
        }

        if (writeCharacteristic == null || bluetoothGatt == null) {
            logger.error("NBBleSDK::", "Send command fail,service not found!");
            return;
        }

        // The write lock spans setting the value and writing it because both act on the one shared
        // writeCharacteristic; without it a second caller could replace the value before the first
        // write is issued.
        rwLock.writeLock().lock();

        writeCharacteristic.setValue(command);

        bluetoothGatt.writeCharacteristic(writeCharacteristic);

        rwLock.writeLock().unlock();
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        // stopLeScan matches on the callback instance, so this must be the same leScanCallback the
        // scan was started with.
        if (bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
    }
    //endregion


    //region 扫描设备回调
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results with no name or no address are skipped.
            if (device == null || TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty(device.getAddress())) {
                return;
            }

            // A linear search by MAC address means each address is added to scannedDevices and
            // reported to deviceFindListener once, however many advertisements arrive;
            // scannedDevices must already hold a list.
            boolean isContain = false;
            for (BluetoothDevice item : scannedDevices) {
                if (item.getAddress().equals(device.getAddress())) {
                    isContain = true;
                    break;
                }
            }
            if (!isContain) {
                logger.debug("NBBleSDK::", "device MAC : " + device.getAddress());
                scannedDevices.add(device);
                if (deviceFindListener != null) {
                    deviceFindListener.onFindDevice(device);
                }
            }
        }
    };
    //endregion


    //region 解析返回数据

    /**
     * 解析返回的数据
     *
     * @param frame 已解码的应答数据
     */
    public final void handleResponse(byte[] frame) {
        // The first byte of the decoded frame picks the case; unknown values are ignored. The
        // 0xC3, 0x05, 0x15, 0x01, 0x81 and 0x10 cases read fixed indexes without a length check,
        // so the frame must be long enough for them.
        switch (frame[0]) {
            case 0x60:
                if (vehicleInfoListener != null) {
                    // Needs 9 bytes: battery at 1, mode at 2, then 2-byte fields for speed, trip
                    // mileage and range at 3, 5 and 7.
                    if (frame.length >= 9) {
                        // 车辆状态信息
                        QueryVehicleInformation vehicleInformation = new QueryVehicleInformation();
                        // 电池电量百分比
                        int currentBatteryPercent = frame[1] & 0xff;
                        // 车辆模式
                        int currentMode = frame[2] & 0xff;
                        // 当前速度
                        byte[] currentSpeed = new byte[2];
                        System.arraycopy(frame, 3, currentSpeed, 0, currentSpeed.length);
                        // 单次行程里程
                        byte[] singleMileage = new byte[2];
                        System.arraycopy(frame, 5, singleMileage, 0, singleMileage.length);
                        // 续航里程
                        byte[] range = new byte[2];
                        System.arraycopy(frame, 7, range, 0, range.length);

                        vehicleInformation.setCurrentBatteryLevel(currentBatteryPercent);
                        vehicleInformation.setCurrentMode(currentMode);
                        // Speed is divided by 10 with integer truncation and both mileages are
                        // multiplied by 10: raw speed 253 gives 25, raw mileage 12 gives 120.
                        vehicleInformation.setCurrentSpeed(CommandCodec.readShort(currentSpeed, 0,false) / 10);
                        vehicleInformation.setSingleMileage(CommandCodec.readShort(singleMileage, 0,false) * 10);
                        vehicleInformation.setRange(CommandCodec.readShort(range, 0,false) * 10);
                        vehicleInfoListener.onQueryVehicleInfoSuccess(vehicleInformation);
                    } else {
                        // 接收到失败命令--数据长度不够
                        vehicleInfoListener.onQueryVehicleInfoFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            case (byte) 0xC3:
                // Status is byte 3, 0 meaning success, and byte 1 names the compartment: 3 the
                // tail box, 2 the saddle; other values get no callback.
                if (frame[3] == 0X00) {//成功
                    if (frame[1] == 3) {//后备箱
                        tailBoxListener.onOpenTailBoxSuccess();
                    } else if (frame[1] == 2) {//车坐
                        saddleListener.onOpenSaddleSuccess();
                    }
                } else {//失败
                    if (frame[1] == 3) {//后备箱
                        tailBoxListener.onOpenTailBoxFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    } else if (frame[1] == 2) {//车坐
                        saddleListener.onOpenSaddleFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            // Unlock here and lock below share one layout: byte 1 equal to 1 is success, any other
            // value fails with the execute-failed code.
            case 0x05:
                if (unlockListener != null) {
                    if (frame[1] == 0x01) {
                        unlockListener.onUnlockSuccess();
                    } else {
                        unlockListener.onUnlockFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            case 0x15:
                if (lockListener != null) {
                    if (frame[1] == 0x01) {
                        lockListener.onLockSuccess();
                    } else {
                        lockListener.onLockFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            // Only byte 1 equal to 1 succeeds; byte 2 becomes the owning kit's session key and
            // STATE_CONNECTED is reported. keyHolder must be a KitEventSink, since both branches
            // cast it.
            case 0x01:
                // 如果获取Key成功
                if (frame[1] == 1) {
                    // frame[2] becomes the session key of the owning kit.
                    ((KitEventSink) keyHolder).owner.session.setKey(frame[2]);
                    logger.debug("NBBleSDK::", "Get Key Success");
                    if (connectionListener != null) {
                        connectionListener.onConnectionStateChange(ConnectionState.STATE_CONNECTED);
                    }
                } else {
                    // 获取Key失败
                    logger.error("NBBleSDK::", "Get Key Fail");
                    ((KitEventSink) keyHolder).owner.logger.debug("NBBleSDK::", "GetCommunicateKeyFail Error--Error Code:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getCode() + "\uff0cError:" + CommandResultEnum.RESULT_GET_KEY_ERROR.getMsg());
                }
                break;
            case 0x31:
                // Needs 8 bytes, one unsigned byte per field at indexes 1 to 7; a shorter frame
                // reports the execute-failed code.
                if (iotInfoListener == null) {
                    return;
                }
                if (frame.length >= 8) {
                    // 物联网信息
                    QueryIoTInfomation iotInfomation = new QueryIoTInfomation();
                    // 高压电池电量
                    int highBattery = frame[1] & 0xff;
                    // 低压电池电量
                    int lowBattery = frame[2] & 0xff;
                    // 电源状态
                    int powerStatus = frame[3] & 0xff;
                    // 预留
                    int reserve = frame[4] & 0xff;
                    // 主版本
                    int majorVersion = frame[5] & 0xff;
                    // 次版本
                    int minorVersion = frame[6] & 0xff;
                    // 修订版本
                    int revisionVersion = frame[7] & 0xff;

                    iotInfomation.setHighBatteryVoltage(highBattery);
                    iotInfomation.setLowBatteryVoltage(lowBattery);
                    iotInfomation.setPowerStatus(powerStatus);
                    iotInfomation.setReserve(reserve);
                    iotInfomation.setMajorVersionNumber(majorVersion);
                    iotInfomation.setMinorVersionNumber(minorVersion);
                    iotInfomation.setVersionRevisions(revisionVersion);
                    iotInfoListener.onQueryIoTInfoSuccess(iotInfomation);
                } else {
                    // 接收到失败命令--数据长度不够
                    iotInfoListener.onQueryIoTInfoFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                }
                break;
            case (byte) 0x81:
                // Status is byte 2, 0 meaning success; batteryCoverListener must be set for this
                // case and for 0xC0.
                if (frame[2] == 0X00) {//开电池仓成功
                    batteryCoverListener.OnOpenBatteryCoverSuccess();
                } else {//开电池仓失败
                    batteryCoverListener.OnOpenBatteryCoverFail(CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(), CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                }
                break;
            case (byte) 0xC0:
                // 不检查状态位，直接回调开电池仓成功
                batteryCoverListener.OnOpenBatteryCoverSuccess();
                break;
            case 0x10:
                // Only byte 1 equal to 4 is acted on, and only by logging the power-off code; no
                // listener is told.
                if (frame[1] == 0X04) {//电力不足
                    logger.error("NBBleSDK::", "Command Error--Error Code:" + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getCode() + ",Error Msg" + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getMsg());
                }
                break;
        }
    }

    //endregion
}
