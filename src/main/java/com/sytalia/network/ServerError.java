package com.sytalia.network;

/**
 * The server answered with a status outside 2xx, or with a body that could not be used.
 */
public class ServerError extends AdError {

    /**
     * Carries no response; the other constructor keeps the response it is given.
     */
    public ServerError() {
    }

    public ServerError(NetworkResponse response) {
        super(response);
    }
}
