/*
 * Holds the BluetoothKitImpl whose session and logger handleResponse reaches for key replies.
 */
package app.ble.kit;

public class KitEventSink implements BleEventSink {
    public final BluetoothKitImpl owner;

    public KitEventSink(BluetoothKitImpl owner) {
        this.owner = owner;
    }
}
