package com.sytalia.network;

/**
 * The host is unknown or refused the connection.
 */
public class NoConnectionError extends NetworkError {

    /**
     * Made for UnknownHostException and ConnectException. Handlers that catch NetworkError also
     * receive it.
     */
    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
