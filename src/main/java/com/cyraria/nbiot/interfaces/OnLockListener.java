/*
 * Callback for a lock command: success, or failure with an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnLockListener {
    void onLockSuccess();

    void onLockFail(int errorCode, String errorMsg);
}
