/*
 * Stand-in for the Facebook SDK 3 (com.facebook.FacebookException), a sign-in service no
 * registry serves.
 */
package com.facebook;

/**
 * Only the message constructor exists here; the SDK class has several.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
