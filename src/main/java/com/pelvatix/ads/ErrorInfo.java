package com.pelvatix.ads;

/**
 * Describes an error: who reported it, what happened and its error code.
 */
public class ErrorInfo {
    private final String who;
    private final String description;
    private final int errorCode;

    public ErrorInfo(String who, String description, int errorCode) {
        this.who = who;
        this.description = description;
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ErrorInfo{who='" + who + "', description='" + description + "', errorCode=" + errorCode + "}";
    }
}
