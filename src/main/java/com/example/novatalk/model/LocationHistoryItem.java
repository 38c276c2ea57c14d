/*
 * Holds one point of a track, read only through getters. The boxed Double fields and the String
 * time stay null unless filled in.
 */
package com.example.novatalk.model;

/**
 * One point of a location track.
 */
public class LocationHistoryItem {
    private Double latitude;
    private Double longitude;
    private Double speed;
    private String locationTime;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getSpeed() {
        return speed;
    }

    public String getLocationTime() {
        return locationTime;
    }
}
