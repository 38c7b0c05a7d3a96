/*
 * Stand-in for the Facebook SDK 3 (com.facebook.model.GraphUser), a sign-in service no registry
 * serves: a user as the Graph API describes it (id, name and any other fields).
 */
package com.facebook.model;

import org.json.JSONObject;

/**
 * A class here, while the SDK's GraphUser is an interface extending GraphObject.
 */
public class GraphUser {

    private final JSONObject properties;

    public GraphUser(JSONObject properties) {
        this.properties = properties;
    }

    public String getId() {
        return properties.optString("id", null);
    }

    public String getName() {
        return properties.optString("name", null);
    }

    /** The field's value, or null when the user has no such field. */
    public Object getProperty(String name) {
        return properties.opt(name);
    }

    public JSONObject getInnerJSONObject() {
        return properties;
    }
}
