package com.branovex.sdk.claws;

/**
 * Another device of the user, as the Claws server lists it.
 */
public class Device {
    public final String id;
    public final String name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
