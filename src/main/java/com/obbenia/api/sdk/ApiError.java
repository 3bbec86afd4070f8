package com.obbenia.api.sdk;

/**
 * A result code and its message. The parser also hands the server's own code and message on in
 * one of these when a request succeeds.
 */
public class ApiError {

    private int code;
    private String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
