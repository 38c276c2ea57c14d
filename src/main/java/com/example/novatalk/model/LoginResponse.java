/*
 * Carries what a login returns: a token, the user's ids and names, and an optional default group,
 * all read through getters.
 */
package com.example.novatalk.model;

/**
 * The data of a successful login. The default group fields are null when the user has none.
 */
public class LoginResponse {
    private String token;
    private long userId;
    private String dmrId;
    private String username;
    private String callsign;
    /**
     * A boxed Long, so a missing default group reads as null rather than zero. Unboxing it without
     * a check throws NullPointerException.
     */
    private Long defaultGroupId;
    private String defaultGroupNumber;
    private String defaultGroupName;

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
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

    public Long getDefaultGroupId() {
        return defaultGroupId;
    }

    public String getDefaultGroupNumber() {
        return defaultGroupNumber;
    }

    public String getDefaultGroupName() {
        return defaultGroupName;
    }
}
