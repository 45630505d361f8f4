/*
 * Callback for the outcome of SDK initialization: success, or failure with a code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface BleInitListener {
    void bleInitSuccess();
    void bleInitFail(int code,String errorMsg);
}
