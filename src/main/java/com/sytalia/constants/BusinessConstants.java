package com.sytalia.constants;

public class BusinessConstants {

    /**
     * The ad server's request URL: the host comes from the system property "sytalia.host".
     */
    public static String HOST_AD() {
        // Read on every call, so setting the property at any time before a request takes effect.
        return System.getProperty("sytalia.host", "") + "/v1/ad";
    }
}
