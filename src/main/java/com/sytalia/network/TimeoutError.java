package com.sytalia.network;

/**
 * The connection or the read timed out.
 */
public class TimeoutError extends AdError {

    /**
     * Keeps the timeout exception it is given as the cause.
     */
    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
