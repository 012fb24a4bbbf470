package com.dravato.face.util.dao;

/**
 * One row of the used-heads table: a saved face image file.
 */
public class UsedHead {
    private final long id;
    private final String path;

    public UsedHead(long id, String path) {
        this.id = id;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
