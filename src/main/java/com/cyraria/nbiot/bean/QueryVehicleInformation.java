/*
 * Holds one vehicle status reply as five public int fields with getters and setters, Serializable,
 * and delivered through OnQueryVehicleInfoListener.
 */
package com.cyraria.nbiot.bean;

import java.io.Serializable;

public class QueryVehicleInformation implements Serializable {
    /**
     * No validation is done, so any int, including a negative one, is stored as given, and a field
     * never set reads 0.
     */
    public int singleMileage;

    public int range;

    public int currentBatteryLevel;

    public int currentMode;

    public int currentSpeed;

    public int getCurrentBatteryLevel() {
        return currentBatteryLevel;
    }

    public void setCurrentBatteryLevel(int currentBatteryLevel) {
        this.currentBatteryLevel = currentBatteryLevel;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getSingleMileage() {
        return singleMileage;
    }

    public void setSingleMileage(int singleMileage) {
        this.singleMileage = singleMileage;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
