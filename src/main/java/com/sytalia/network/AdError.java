package com.sytalia.network;

import com.sytalia.constants.StatusCode;

/**
 * The error of a request: a status code, and the server's response when there was one.
 */
public class AdError extends Exception {

    /**
     * Stays UNKNOWN unless the error is built with a StatusCode. The cause and response
     * constructors leave it so.
     */
    public StatusCode statusCode = StatusCode.UNKNOWN;

    public NetworkResponse networkResponse;

    public AdError() {
    }

    public AdError(StatusCode statusCode) {
        // The message is the status's text, through StatusCode.toString.
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public AdError(Throwable cause) {
        super(cause);
    }

    public AdError(NetworkResponse response) {
        this.networkResponse = response;
    }
}
