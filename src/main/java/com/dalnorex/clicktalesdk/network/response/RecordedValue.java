package com.dalnorex.clicktalesdk.network.response;

/**
 * The error of a failed request, handed to the handler's error callback.
 */
public class RecordedValue {

    private final String message;

    public RecordedValue(String message) {
        // The dispatcher fills it with the exception's class name and message.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
