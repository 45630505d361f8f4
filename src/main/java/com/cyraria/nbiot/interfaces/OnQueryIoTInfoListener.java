/*
 * Callback for an IoT information query, delivering a filled QueryIoTInfomation or an error code
 * and message.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryIoTInfomation;

public interface OnQueryIoTInfoListener {
    void onQueryIoTInfoSuccess(QueryIoTInfomation queryIoTInfomation);

    void onQueryIoTInfoFail(int errorCode, String errorMsg);
}
