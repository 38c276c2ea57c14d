package com.example.novatalk.model;

/**
 * One GPS fix sent to api/locations/upload. Accuracy, speed and battery level are null when the
 * device does not know them.
 */
public class LocationUploadRequest {
    private final String dmrId;
    private final long callId;
    private final double latitude;
    private final double longitude;
    private final Float accuracy;
    private final Float speed;
    private final Integer batteryLevel;

    public LocationUploadRequest(String dmrId, long callId, double latitude, double longitude,
                                 Float accuracy, Float speed, Integer batteryLevel) {
        this.dmrId = dmrId;
        this.callId = callId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.batteryLevel = batteryLevel;
    }
}
