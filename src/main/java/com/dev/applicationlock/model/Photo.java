/*
 * Wraps one image path, set once and read back unchanged.
 */
package com.dev.applicationlock.model;

public class Photo {
    private String path;

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }
}
