/*
 * Callback for an unlock command: success, or failure with an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnUnlockListener {

    void onUnlockSuccess();

    void onUnlockFail(int errorCode, String errorMsg);
}
