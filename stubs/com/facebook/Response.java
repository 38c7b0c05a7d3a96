/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Response), a sign-in service no registry serves:
 * the answer to a Graph request.
 */
package com.facebook;

public class Response {

    private final FacebookException error;

    Response(FacebookException error) {
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookException getError() {
        return error;
    }
}
