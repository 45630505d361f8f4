package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import app.ble.codec.CommandCodec;
import nbiot.ble.BleUuids;

/**
 * Stand-in for the vehicle, a device that is not rebuilt: it rides on Robolectric's Bluetooth
 * shadows, offers the SDK's two characteristics on each GATT connection, and answers the frames
 * written to it from the state in its public fields.
 */
public class Vehicle {

    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public String deviceKey;
    public byte sessionKey = 0x5A;
    public boolean locked = true;
    public int highBattery = 80, lowBattery = 90, powerStatus = 1, reserve = 0, major = 2, minor = 3, revision = 4;
    public int batteryPercent = 76, mode = 1, speed = 253, trip = 12, range = 345;
    public final ArrayList<byte[]> received = new ArrayList<>();

    public Vehicle(BluetoothAdapter adapter, String mac, String name, String deviceKey) {
        this.adapter = adapter;
        this.deviceKey = deviceKey;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
    }

    /**
     * Reports the device to every scan running on the adapter.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /**
     * The answer to a decoded frame (a3 a4 length random key command payload… checksum), or null.
     */
    public byte[] answer(byte[] frame) {
        byte key = frame[4];
        byte command = frame[5];
        byte[] payload = Arrays.copyOfRange(frame, 6, 6 + (frame[2] & 0xff));
        if (command == 0x01) {
            return new String(payload).equals(deviceKey) ? new byte[]{0x01, 1, sessionKey} : new byte[]{0x01, 0};
        }
        if (key != sessionKey) {
            return new byte[]{command, 0};
        }
        switch (command) {
            case 0x05:
                locked = false;
                return new byte[]{0x05, 1};
            case 0x15:
                locked = true;
                return new byte[]{0x15, 1};
            case 0x31:
                return new byte[]{0x31, (byte) highBattery, (byte) lowBattery, (byte) powerStatus, (byte) reserve,
                        (byte) major, (byte) minor, (byte) revision};
            case 0x60:
                return new byte[]{0x60, (byte) batteryPercent, (byte) mode, (byte) (speed >> 8), (byte) speed,
                        (byte) (trip >> 8), (byte) trip, (byte) (range >> 8), (byte) range};
            case (byte) 0x81:
                return new byte[]{(byte) 0x81, payload[0], 0};
            case (byte) 0xC3:
                return new byte[]{(byte) 0xC3, payload[0], payload[1], 0};
            default:
                return null;
        }
    }

    /**
     * One GATT connection: stands between the shadow and the SDK's callback and passes each call on.
     */
    public class Link extends BluetoothGattCallback {
        public final BluetoothGatt gatt;
        public final ShadowBluetoothGatt shadow;
        public final BluetoothGattCallback app;
        public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                BleUuids.notifyCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        public int state = BluetoothGatt.STATE_DISCONNECTED;

        public Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    BleUuids.writeCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == state) return;
            state = newState;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] frame = CommandCodec.unwrapFrame(characteristic.getValue());
            if (frame == null) return;
            received.add(frame);
            byte[] answer = answer(frame);
            if (answer == null) return;
            notify.setValue(CommandCodec.encodeFrame(answer[0], Arrays.copyOfRange(answer, 1, answer.length), sessionKey));
            app.onCharacteristicChanged(gatt, notify);
        }
    }
}
