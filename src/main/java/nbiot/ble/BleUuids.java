/*
 * Fixed UUIDs that discovery matches to find the command write characteristic and the reply notify
 * characteristic.
 */
package nbiot.ble;

import java.util.UUID;

public class BleUuids {
    // 用于向车辆发送命令特征值
    public static final UUID writeCharacteristicUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    // 用于获取车辆反馈信息的特征值
    public static final UUID notifyCharacteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
}
