/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Response), a sign-in service no registry serves:
 * the answer to a Graph request, which the app only hands on.
 */
package com.facebook;

/**
 * Has no graph object or error here, unlike the SDK's Response.
 */
public class Response {

    Response() {
    }
}
