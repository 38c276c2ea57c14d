/*
 * Holds a user's last reported position with callsign, device status, accuracy, battery level and
 * time, read only through getters. Numbers are boxed, so each getter can return null and callers
 * must check before unboxing.
 */
package com.example.novatalk.model;

/**
 * A user's latest position as the server lists it.
 */
public class LocationInfo {
    private String callsign;
    private String deviceStatus;
    private Double latitude;
    private Double longitude;
    private Double accuracy;
    private Integer batteryLevel;
    private String locationTime;

    public String getCallsign() {
        return callsign;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public String getLocationTime() {
        return locationTime;
    }
}
