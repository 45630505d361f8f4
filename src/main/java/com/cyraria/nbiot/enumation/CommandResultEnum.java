/*
 * Pairs each SDK outcome with a numeric code and a message. 1000 is the only positive code shown,
 * and every other code is negative.
 */
package com.cyraria.nbiot.enumation;

public enum CommandResultEnum {
    RESULT_SDK_INIT_SUCCESS(1000,"Sdk init successful"),
            RESULT_UNKNOWN_ERROR(-1,"Unknown error occurred"),
            RESULT_NO_PERMISSION(-1000,"You don't have access to this function"),
            RESULT_DEVICE_DISCONNECTED(-1001,"The connection was disconnected, please reconnect it"),
            RESULT_GET_KEY_ERROR(-1004,"Fetch bluetooth key error"),
            RESULT_MATCH_KEY_FAILED(-1005,"Match key error"),
            RESULT_DEVICE_POWER_OFF(-1006,"Target bluetooth equipment power off"),
            RESULT_COMMAND_EXECUTE_FAILED(-1008,"Command execute failed"),
            RESULT_PERMISSION_VERIFY_FAILED(-1009,"Verify failed");
    /**
     * Each constant is a single shared instance, so setCode or setMsg changes the value seen by
     * every user of that constant for the rest of the process.
     */
    public int code;
    public String msg;

    CommandResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
