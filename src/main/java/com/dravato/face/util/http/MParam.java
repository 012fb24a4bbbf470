package com.dravato.face.util.http;

/**
 * One form field of a server request.
 */
public class MParam {
    private final String key;
    private final String value;

    public MParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The value, "" when it was given as null. */
    public String getValue() {
        return value == null ? "" : value;
    }
}
