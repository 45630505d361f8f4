/*
 * Callback for opening the saddle: success, or failure with an error code and message.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenSaddleListener {

    void onOpenSaddleSuccess();

    void onOpenSaddleFail(int errorCode, String errorMsg);
}
