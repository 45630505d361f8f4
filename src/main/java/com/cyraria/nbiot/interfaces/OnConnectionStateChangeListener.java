/*
 * Callback receiving a connection state as an int, such as ConnectionState.STATE_CONNECTED.
 */
package com.cyraria.nbiot.interfaces;

public interface OnConnectionStateChangeListener {
    void onConnectionStateChange(int state);
}
