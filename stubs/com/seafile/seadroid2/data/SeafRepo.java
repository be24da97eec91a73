/*
 * Stand-in for the Seafile Android client library's SeafRepo (com.seafile.seadroid2.data), which
 * no registry serves: one library as the server lists it (GET /api2/repos/).
 */
package com.seafile.seadroid2.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SeafRepo {
    public String id;
    public String name;
    /** id of the library's root folder */
    public String root;

    /** null when the object lacks a field */
    public static SeafRepo fromJson(JSONObject obj) {
        SeafRepo repo = new SeafRepo();
        try {
            repo.id = obj.getString("id");
            repo.name = obj.getString("name");
            repo.root = obj.getString("root");
        } catch (JSONException e) {
            return null;
        }
        return repo;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootDirID() {
        return root;
    }
}
