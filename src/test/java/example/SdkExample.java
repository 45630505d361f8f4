/*
 * Runs the SDK in the order an app would: init with the scope server, wait for its answer, then
 * scan, connect, unlock, query the vehicle, lock and disconnect, printing each result. The scope
 * server here refuses with 403, which leaves the permission list empty, so the commands are
 * expected to print failures rather than success.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.cyraria.nbiot.BluetoothKit;
import com.cyraria.nbiot.NBIotBle;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.ScopeServer;
import standin.Vehicle;

/**
 * The SDK used as an app uses it, against the stand-ins: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console so the SDK's debug lines print alongside the
        // results.
        ShadowLog.stream = System.out;
        ScopeServer server = ScopeServer.start();
        System.setProperty("nbiot.scope.url", server.url());

        NBIotBle.getInstance().init("sdk-secret", "operator-code", true);
        // init answers in its own time, so the loop waits for the log line carrying the server's
        // code before it reads the permissions.
        while (ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("Code:"))) {
            Thread.sleep(100);
        }
        System.out.println("permissions: " + NBIotBle.getInstance().permissionList);

        Context context = RuntimeEnvironment.getApplication();
        BluetoothKit kit = new BluetoothKit();
        kit.init(context);
        kit.debugEnabled(true);
        // The Vehicle registers for GATT connections to this MAC and must exist before connect.
        Vehicle vehicle = new Vehicle(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter(),
                "00:11:22:33:44:55", "NB-Scooter", "device-key");

        kit.scanDevice(device -> System.out.println("found: " + device.getName() + " " + device.getAddress()));
        // The scan callback fires only when the vehicle advertises.
        vehicle.advertise();

        // The key matches the one the Vehicle was built with, and state changes print as numbers.
        kit.connect("00:11:22:33:44:55", "device-key", "860000000000001", state -> System.out.println("connection state: " + state));
        // Simulated time must pass for the connection's posted callbacks to run.
        idle();

        // The three commands are issued without idling in between, and their results print during
        // the idle that follows.
        kit.unLock(new OnUnlockListener() {
            public void onUnlockSuccess() { System.out.println("unlock: success"); }
            public void onUnlockFail(int code, String msg) { System.out.println("unlock: fail " + code + " " + msg); }
        });
        kit.queryVehicleInformation(new OnQueryVehicleInfoListener() {
            public void onQueryVehicleInfoSuccess(QueryVehicleInformation info) {
                System.out.println("vehicle: battery " + info.getCurrentBatteryLevel() + "% speed " + info.getCurrentSpeed()
                        + " trip " + info.getSingleMileage() + " range " + info.getRange());
            }
            public void onQueryVehicleInfoFail(int code, String msg) { System.out.println("vehicle: fail " + code + " " + msg); }
        });
        kit.lock(new OnLockListener() {
            public void onLockSuccess() { System.out.println("lock: success"); }
            public void onLockFail(int code, String msg) { System.out.println("lock: fail " + code + " " + msg); }
        });
        idle();

        // The disconnect report also arrives on the looper, so the test idles once more before the
        // server is stopped.
        kit.disConnect();
        idle();
        server.stop();
    }

    /**
     * Advances the main looper's simulated clock by one second, running every task that comes due.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
