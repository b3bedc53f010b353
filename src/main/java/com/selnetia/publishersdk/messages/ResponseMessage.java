package com.selnetia.publishersdk.messages;

/**
 * Base of the service's answers: a status ("success", "failed", ...) and an optional message.
 */
public class ResponseMessage {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
