/*
 * Callback for opening the battery cover, whose method names start with a capital letter.
 */
package com.cyraria.nbiot.interfaces;

public interface OnOpenBatteryCoverListener {

    void OnOpenBatteryCoverSuccess();

    void OnOpenBatteryCoverFail(int errorCode, String errorMsg);
}
