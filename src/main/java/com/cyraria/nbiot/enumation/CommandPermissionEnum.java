/*
 * Lists the permissions a command can require, each tied to a fixed code from 1 to 6 in
 * declaration order.
 */
package com.cyraria.nbiot.enumation;

public enum CommandPermissionEnum {
    PERMISSION_UNLOCK(1),
            PERMISSION_LOCK(2),
            PERMISSION_IOT_INFO(3),
            PERMISSION_VEL_INFO(4),
            PERMISSION_BATTERY_COVER(5),
            PERMISSION_MECH_LOCK(6);
    public int code;

    CommandPermissionEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
