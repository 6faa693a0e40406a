/*
 * Unchecked exception for JSON that can't be parsed, built from a message or a cause.
 */
package com.sytalia.utils.json;

public class JsonParseException extends RuntimeException {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
