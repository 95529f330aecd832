/*
 * Holds the name, path, thumbnail and uri strings for one media entry; they are set once by the
 * constructor and only read afterwards.
 */
package com.dev.applicationlock.model;

public class MediaItem {
    private String name;
    private String path;
    private String uri;
    private String thumbnail;

    /**
     * Arguments come in the order name, path, thumbnail, uri, which differs from the field order,
     * so callers must pass the thumbnail third and the uri last.
     */
    public MediaItem(String name, String path, String thumbnail, String uri) {
        this.name = name;
        this.path = path;
        this.thumbnail = thumbnail;
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }

    public String getName() {
        return this.name;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getPath() {
        return this.path;
    }
}
