/*
 * Callback for a vehicle information query, delivering a filled QueryVehicleInformation or an
 * error code and message.
 */
package com.cyraria.nbiot.interfaces;

import com.cyraria.nbiot.bean.QueryVehicleInformation;

public interface OnQueryVehicleInfoListener {

    void onQueryVehicleInfoSuccess(QueryVehicleInformation queryVehicleInformation);

    void onQueryVehicleInfoFail(int errorCode, String errorMsg);
}
