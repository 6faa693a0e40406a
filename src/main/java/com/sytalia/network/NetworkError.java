package com.sytalia.network;

/**
 * The request failed with an IOException (including a malformed url).
 */
public class NetworkError extends AdError {

    /**
     * Keeps statusCode UNKNOWN. RequestQueue uses this for any IOException that is not a timeout
     * or a failed connection.
     */
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
