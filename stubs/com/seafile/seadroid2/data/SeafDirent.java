/*
 * Stand-in for the Seafile Android client library's SeafDirent (com.seafile.seadroid2.data), which
 * no registry serves: one entry of a folder as the server lists it (GET /api2/repos/{id}/dir/).
 */
package com.seafile.seadroid2.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SeafDirent {
    public String id;
    public String name;
    /** bytes; 0 for a folder */
    public long size;
    /** last change, seconds since the epoch */
    public long mtime;
    private boolean dir;

    /** null when the object lacks a field */
    public static SeafDirent fromJson(JSONObject obj) {
        SeafDirent dirent = new SeafDirent();
        try {
            dirent.id = obj.getString("id");
            dirent.name = obj.getString("name");
            dirent.dir = obj.getString("type").equals("dir");
            dirent.size = obj.optLong("size");
            dirent.mtime = obj.getLong("mtime");
        } catch (JSONException e) {
            return null;
        }
        return dirent;
    }

    public boolean isDir() {
        return dir;
    }
}
