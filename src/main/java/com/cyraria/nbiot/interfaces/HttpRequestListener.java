/*
 * Callback for a request that yields a list of integers, or an error code and message.
 */
package com.cyraria.nbiot.interfaces;

import java.util.List;

public interface HttpRequestListener {
    void requestSuccess(List<Integer> result);

    void requestFail(int errorCode,String errorMsg);
}
