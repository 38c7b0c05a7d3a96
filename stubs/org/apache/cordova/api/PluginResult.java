/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.api.PluginResult), which no registry
 * serves: a plugin's answer, a status and a message, and the JavaScript that delivers it.
 */
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final Status status;
    /** The message as JSON text: a quoted string, an object, a number, a boolean or null. */
    private final String message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this.status = status;
        this.message = "null";
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, float message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public PluginResult(Status status, boolean message) {
        this.status = status;
        this.message = String.valueOf(message);
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public int getStatus() {
        return status.ordinal();
    }

    public String getJSONString() {
        return "{\"status\":" + status.ordinal() + ",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "}";
    }

    public String toSuccessCallbackString(String callbackId) {
        return "cordova.callbackSuccess(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }

    public String toErrorCallbackString(String callbackId) {
        return "cordova.callbackError(" + JSONObject.quote(callbackId) + "," + getJSONString() + ");";
    }
}
