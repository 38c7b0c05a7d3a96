/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.api.CordovaInterface), which no registry
 * serves: what plugins use to reach the activity that hosts them.
 */
package org.apache.cordova.api;

import android.app.Activity;

/**
 * Declares only getActivity; Cordova's version also has startActivityForResult and
 * setActivityResultCallback.
 */
public interface CordovaInterface {

    Activity getActivity();
}
