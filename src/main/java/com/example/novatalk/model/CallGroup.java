package com.example.novatalk.model;

/**
 * A talk group: its id, the group number used on the air, and its name.
 */
public class CallGroup {
    private long id;
    private String groupNumber;
    private String name;

    public long getId() {
        return id;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public String getName() {
        return name;
    }
}
