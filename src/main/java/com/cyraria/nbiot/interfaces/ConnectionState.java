/*
 * Integer constants for connection states, used as ints rather than as an enum.
 */
package com.cyraria.nbiot.interfaces;

public interface ConnectionState {

    int STATE_DISCONNECTED = 0;

    int STATE_CONNECTED = 1;

    int STATE_CONNECTED_FAILED = 2;
}
