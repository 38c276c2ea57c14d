package com.example.novatalk.model;

/**
 * A user as the server lists it.
 */
public class User {
    private long id;
    private String dmrId;
    private String username;
    private String callsign;

    public long getId() {
        return id;
    }

    /**
     * The same id as getId().
     */
    public long getUserId() {
        return id;
    }

    public String getDmrId() {
        return dmrId;
    }

    public String getUsername() {
        return username;
    }

    public String getCallsign() {
        return callsign;
    }
}
