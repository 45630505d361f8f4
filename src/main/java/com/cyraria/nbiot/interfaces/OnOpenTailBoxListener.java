/*
 * Callback for opening the tail box: success, or failure with an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenTailBoxListener {

    void onOpenTailBoxSuccess();

    void onOpenTailBoxFail(int errorCode, String errorMsg);
}
