/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.FileUtils), which no registry serves: only
 * the path helper the app calls.
 */
package org.apache.cordova;

public class FileUtils {

    /** "file:///sdcard/a.mp3" becomes "/sdcard/a.mp3"; other paths are returned as they are. */
    public static String stripFileProtocol(String filePath) {
        return filePath.startsWith("file://") ? filePath.substring("file://".length()) : filePath;
    }
}
