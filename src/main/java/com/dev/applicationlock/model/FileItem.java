/*
 * Holds one hidden vault file's data: id, title, current path, original path and count. All fields
 * are set once in the constructor, and only the title and the two paths can be read back.
 */
package com.dev.applicationlock.model;

public class FileItem {
    private String id;
    private String title;
    private String path;
    private String count;
    private String oldPath;

    /**
     * path is the hidden file's path (HiddenFilesNewName), oldPath the path it came from
     * (HiddenFilesOldName) and count the number of rows it was read with.
     */
    public FileItem(String id, String title, String path, String count, String oldPath) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.count = count;
        this.oldPath = oldPath;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPath() {
        return this.path;
    }

    public String getOldPath() {
        return this.oldPath;
    }
}
