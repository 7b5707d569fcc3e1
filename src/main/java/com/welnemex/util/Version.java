/*
 * A plain holder of three strings, set once in the constructor and only read afterwards; nothing
 * is checked, so any of them may be null.
 */
package com.welnemex.util;

/** A named version with a description, e.g. the prediction model version of an instrument. */
public class Version {
    private final String name;
    private final String version;
    private final String description;

    public Version(String name, String version, String description) {
        this.name = name;
        this.version = version;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
