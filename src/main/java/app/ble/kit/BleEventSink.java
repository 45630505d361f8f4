/*
 * Declares an interface that has no methods.
 */
package app.ble.kit;

public interface BleEventSink {
}
