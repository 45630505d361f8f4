/*
 * Drives BluetoothKit end to end against a Vehicle built on Robolectric's Bluetooth shadows. Each
 * test connects through connect(), issues commands, and lets the main looper run with idle() so
 * that writes, the vehicle's answers and the listener calls all happen. Listener turns every
 * callback into a line in events, and connection states go into states, so most assertions compare
 * these lists. The vehicle keeps every frame it received, unwrapped, which lets tests check what
 * was written. setUp grants all six permission codes on the shared NBIotBle singleton, so tests
 * that need a refusal clear that list themselves.
 */
package com.cyraria.nbiot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.codec.CommandCodec;
import app.ble.kit.BleConnection;
import app.exception.SdkException;
import app.log.SdkLogger;
import nbiot.ble.BleUuids;
import standin.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class BluetoothKitTest {

    public static final String MAC = "00:11:22:33:44:55";

    /**
     * Holds one entry per listener call in call order, such as "lock" on success or "lock -1000"
     * on a failure with that code.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Holds every connection state the kit reported. The tests treat 1 as connected, 0 as
     * disconnected and 2 as a refused connect.
     */
    public final List<Integer> states = new ArrayList<>();
    public final Listener listener = new Listener();
    public BluetoothAdapter adapter;
    public Vehicle vehicle;
    public BluetoothKit kit;

    /** Records every listener call as a line in events. */
    public class Listener implements OnLockListener, OnUnlockListener, OnQueryIoTInfoListener, OnQueryVehicleInfoListener,
            OnOpenBatteryCoverListener, OnOpenSaddleListener, OnOpenTailBoxListener {
        public QueryIoTInfomation iot;
        public QueryVehicleInformation vehicleInfo;

        public void onLockSuccess() { events.add("lock"); }
        public void onLockFail(int code, String msg) { events.add("lock " + code); }
        public void onUnlockSuccess() { events.add("unlock"); }
        public void onUnlockFail(int code, String msg) { events.add("unlock " + code); }
        public void onQueryIoTInfoSuccess(QueryIoTInfomation info) { iot = info; events.add("iot"); }
        public void onQueryIoTInfoFail(int code, String msg) { events.add("iot " + code); }
        public void onQueryVehicleInfoSuccess(QueryVehicleInformation info) { vehicleInfo = info; events.add("vehicle"); }
        public void onQueryVehicleInfoFail(int code, String msg) { events.add("vehicle " + code); }
        public void OnOpenBatteryCoverSuccess() { events.add("battery"); }
        public void OnOpenBatteryCoverFail(int code, String msg) { events.add("battery " + code); }
        public void onOpenSaddleSuccess() { events.add("saddle"); }
        public void onOpenSaddleFail(int code, String msg) { events.add("saddle " + code); }
        public void onOpenTailBoxSuccess() { events.add("tailbox"); }
        public void onOpenTailBoxFail(int code, String msg) { events.add("tailbox " + code); }
    }

    @Before
    public void setUp() {
        // NBIotBle is a singleton whose list outlives each test, so it is cleared before codes 1
        // to 6, one per CommandPermissionEnum constant, are added.
        NBIotBle.getInstance().permissionList.clear();
        NBIotBle.getInstance().permissionList.addAll(Arrays.asList(1, 2, 3, 4, 5, 6));
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Creating the Vehicle hooks GATT connections to MAC, so it must exist before connect is
        // called.
        vehicle = new Vehicle(adapter, MAC, "NB-Scooter", "device-key");
        kit = new BluetoothKit();
        kit.init(context);
    }

    /**
     * Runs the main-looper tasks that fall due within the given simulated time; idle(0) runs only
     * those already due.
     */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public void connect(String key) {
        // Connection callbacks are posted to the main looper, so one simulated second passes for
        // the connection and key check to finish.
        kit.connect(MAC, key, "860000000000001", states::add);
        idle(1000);
    }

    public byte lastCommand() {
        // Received frames are unwrapped, with the command at index 5 after the two header bytes,
        // the length, the random byte and the key.
        return vehicle.received.get(vehicle.received.size() - 1)[5];
    }

    @Test
    public void callBeforeInitThrows() {
        assertThrows(SdkException.class, () -> new BluetoothKit().lock(listener));
    }

    @Test
    public void debugEnabledSwitchesTheLog() {
        // The scan log line with the device MAC must appear only while debugging is on. The first
        // scan runs with it off and expects no such line at all.
        kit.debugEnabled(false);
        kit.scanDevice(device -> { });
        vehicle.advertise();
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("device MAC")));

        kit.debugEnabled(true);
        kit.scanDevice(device -> { });
        vehicle.advertise();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("device MAC : " + MAC)));
    }

    @Test
    public void scanReportsEachDeviceOnce() {
        List<BluetoothDevice> found = new ArrayList<>();
        kit.scanDevice(found::add);
        vehicle.advertise();
        vehicle.advertise();
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getAddress());
    }

    @Test
    public void connectWithTheDeviceKey() {
        connect("device-key");
        // With the matching key the last reported state is 1, and a command then succeeds.
        assertEquals(1, (int) states.get(states.size() - 1));
        kit.lock(listener);
        idle(0);
        assertEquals(Arrays.asList("lock"), events);
    }

    @Test
    public void connectRefusals() {
        OnConnectionStateChangeListener record = states::add;
        // An empty MAC, key or IMEI each reports state 2 at once, without any idling.
        kit.connect("", "device-key", "imei", record);
        kit.connect(MAC, "", "imei", record);
        kit.connect(MAC, "device-key", "", record);
        assertEquals(Arrays.asList(2, 2, 2), states);

        states.clear();
        // A wrong key makes the vehicle answer the key command with status 0, so the kit must
        // never report 1.
        connect("wrong-key");
        assertFalse(states.contains(1));
    }

    @Test
    public void disConnectReportsZeroAndClosesTheGatt() {
        connect("device-key");
        kit.disConnect();
        assertEquals(0, (int) states.get(states.size() - 1));
        // disConnect must both report state 0 and close the GATT it opened.
        assertTrue(shadowOf(kit.bluetoothKitCore.connection.bluetoothGatt).isClosed());
    }

    @Test
    public void afterTheVehicleDisconnectsNothingIsWritten() {
        connect("device-key");
        // The disconnection comes from the vehicle's side. Afterwards the kit reports 0, and a
        // lock writes nothing, as the unchanged count of received frames shows.
        shadowOf(kit.bluetoothKitCore.connection.bluetoothGatt).notifyDisconnection(MAC);
        int written = vehicle.received.size();
        kit.lock(listener);
        idle(0);
        assertEquals(0, (int) states.get(states.size() - 1));
        assertEquals(written, vehicle.received.size());
    }

    @Test
    public void unlockAndLock() {
        connect("device-key");
        kit.unLock(listener);
        idle(0);
        assertFalse(vehicle.locked);
        byte[] frame = vehicle.received.get(vehicle.received.size() - 1);
        // Unlock is command 0x05. Bytes 7 to 10 carry the text "1129", and bytes 11 to 14 carry a
        // big-endian Unix time in seconds.
        assertEquals(0x05, frame[5]);
        assertEquals("1129", new String(frame, 7, 4));
        // Masking with 0xffL stops byte 11 from sign-extending and keeps the shift from
        // overflowing int, so 0x80 there gives 2147483648 rather than a negative number. The clock
        // is cut to 32 bits to match, and up to 5 seconds of drift are allowed.
        long sent = ((frame[11] & 0xffL) << 24) | ((frame[12] & 0xff) << 16) | ((frame[13] & 0xff) << 8) | (frame[14] & 0xff);
        assertTrue(Math.abs((System.currentTimeMillis() / 1000L & 0xffffffffL) - sent) < 5);

        kit.lock(listener);
        idle(0);
        // The vehicle's locked flag shows that each write reached it, and events show that both
        // listeners succeeded in order.
        assertTrue(vehicle.locked);
        assertEquals(Arrays.asList("unlock", "lock"), events);
    }

    @Test
    public void queryVehicleInformation() {
        connect("device-key");
        kit.queryVehicleInformation(listener);
        idle(0);
        QueryVehicleInformation info = listener.vehicleInfo;
        // The vehicle sends speed 253, trip 12 and range 345, and the kit reports them as 25, 120
        // and 3450, so these checks also pin that scaling.
        assertEquals(76, info.getCurrentBatteryLevel());
        assertEquals(1, info.getCurrentMode());
        assertEquals(25, info.getCurrentSpeed());
        assertEquals(120, info.getSingleMileage());
        assertEquals(3450, info.getRange());

        // This 0x60 response is one byte shorter than the vehicle's nine-byte answer, and the same
        // listener then gets a failure with code -1008.
        kit.bluetoothKitCore.connection.handleResponse(new byte[]{0x60, 76, 1, 0, 25, 0, 12, 1});
        assertEquals(Arrays.asList("vehicle", "vehicle -1008"), events);
    }

    @Test
    public void queryIoTInformationAndOpenBatteryCover() {
        connect("device-key");
        kit.queryIoTInformation(listener);
        idle(0);
        QueryIoTInfomation iot = listener.iot;
        // The seven fields come back in the order the vehicle sends them: 80, 90, 1, 0, 2, 3, 4.
        assertArrayEquals(new int[]{80, 90, 1, 0, 2, 3, 4}, new int[]{iot.getHighBatteryVoltage(), iot.getLowBatteryVoltage(),
                iot.getPowerStatus(), iot.getReserve(), iot.getMajorVersionNumber(), iot.getMinorVersionNumber(), iot.getVersionRevisions()});

        kit.openBatteryCover(listener);
        idle(0);
        // Opening the battery cover writes 0x81 first. 0xC0 follows only after simulated time
        // passes, yet the listener hears success once.
        assertEquals((byte) 0x81, lastCommand());
        idle(200);
        assertEquals((byte) 0xC0, lastCommand());
        assertEquals(Arrays.asList("iot", "battery"), events);
    }

    @Test
    public void openSaddleAndTailBox() {
        connect("device-key");
        kit.openSaddle(listener);
        kit.openTailBox(listener);
        idle(0);
        BleConnection connection = kit.bluetoothKitCore.connection;
        // Both commands are 0xC3, and the second byte picks the listener: 2 for the saddle, 3 for
        // the tail box. The vehicle's own answers end in 0 and give success, while these injected
        // ones end in 1 and give -1008.
        connection.handleResponse(new byte[]{(byte) 0xC3, 2, 1, 1});
        connection.handleResponse(new byte[]{(byte) 0xC3, 3, 1, 1});
        assertEquals(Arrays.asList("saddle", "tailbox", "saddle -1008", "tailbox -1008"), events);
    }

    @Test
    public void withoutPermissionNothingIsWritten() {
        connect("device-key");
        int written = vehicle.received.size();
        // With every permission gone, each of the seven calls fails with -1000, and the vehicle
        // receives no new frame even after a second of idling.
        NBIotBle.getInstance().permissionList.clear();
        kit.lock(listener);
        kit.unLock(listener);
        kit.queryIoTInformation(listener);
        kit.queryVehicleInformation(listener);
        kit.openBatteryCover(listener);
        kit.openSaddle(listener);
        kit.openTailBox(listener);
        idle(1000);
        assertEquals(Arrays.asList("lock -1000", "unlock -1000", "iot -1000", "vehicle -1000", "battery -1000",
                "saddle -1000", "tailbox -1000"), events);
        assertEquals(written, vehicle.received.size());
    }

    @Test
    public void notificationWithAWrongChecksumReachesNoListener() {
        connect("device-key");
        // The lock listener is set directly so that a notification alone can reach it, with no
        // lock command written.
        kit.bluetoothKitCore.connection.lockListener = listener;
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.notifyCharacteristicUuid, 0, 0);
        // The frame is built with the vehicle's session key, as the vehicle's own answers are, and
        // then its checksum byte is bumped by one.
        byte[] frame = CommandCodec.encodeFrame((byte) 0x15, new byte[]{1}, vehicle.sessionKey);
        frame[frame.length - 1]++;
        notify.setValue(frame.clone());
        // Calling the callback directly with a null GATT feeds the notification in without any
        // write, and the kit must drop it because the checksum fails.
        kit.bluetoothKitCore.connection.gattCallback.onCharacteristicChanged(null, notify);
        idle(0);
        assertTrue(events.isEmpty());

        // Restoring the checksum lets the same frame reach the lock listener.
        frame[frame.length - 1]--;
        notify.setValue(frame);
        kit.bluetoothKitCore.connection.gattCallback.onCharacteristicChanged(null, notify);
        idle(0);
        assertEquals(Arrays.asList("lock"), events);
    }
}
