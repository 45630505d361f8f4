/*
 * Integer tags for the direction of a logged message, numbered 0 to 3.
 */
package com.cyraria.nbiot.interfaces;

public interface LogType {

    int LOG_TYPE_UNKNOW = 0;

    int LOG_TYPE_APP_TO_IOT = 1;

    int LOG_TYPE_IOT_TO_APP = 2;

    int LOG_TYPE_IOT_TO_NORMAL = 3;
}
