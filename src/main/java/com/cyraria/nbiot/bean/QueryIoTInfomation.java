/*
 * Holds one IoT information reply as seven public int fields, each with a plain getter and setter.
 * It is Serializable so it can be passed whole, for example to
 * OnQueryIoTInfoListener.onQueryIoTInfoSuccess. Fields can be read directly or through accessors,
 * and both paths see the same value.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

public class QueryIoTInfomation implements Serializable {

    public int reserve;

    /**
     * The high and low battery voltage fields are stored independently with no range checks or
     * combining, so any int is kept as given and an unset field reads 0.
     */
    public int highBatteryVoltage;

    public int lowBatteryVoltage;

    public int powerStatus;

    /**
     * The version is carried as three separate ints, so any combined form must be built by the
     * reader.
     */
    public int majorVersionNumber;

    public int minorVersionNumber;

    public int versionRevisions;

    public int getReserve() {
        return reserve;
    }

    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    public int getHighBatteryVoltage() {
        return highBatteryVoltage;
    }

    public void setHighBatteryVoltage(int highBatteryVoltage) {
        this.highBatteryVoltage = highBatteryVoltage;
    }

    public int getLowBatteryVoltage() {
        return lowBatteryVoltage;
    }

    public void setLowBatteryVoltage(int lowBatteryVoltage) {
        this.lowBatteryVoltage = lowBatteryVoltage;
    }

    public int getPowerStatus() {
        return powerStatus;
    }

    public void setPowerStatus(int powerStatus) {
        this.powerStatus = powerStatus;
    }

    public int getMajorVersionNumber() {
        return majorVersionNumber;
    }

    public void setMajorVersionNumber(int majorVersionNumber) {
        this.majorVersionNumber = majorVersionNumber;
    }

    public int getMinorVersionNumber() {
        return minorVersionNumber;
    }

    public void setMinorVersionNumber(int minorVersionNumber) {
        this.minorVersionNumber = minorVersionNumber;
    }

    public int getVersionRevisions() {
        return versionRevisions;
    }

    public void setVersionRevisions(int versionRevisions) {
        this.versionRevisions = versionRevisions;
    }
}
