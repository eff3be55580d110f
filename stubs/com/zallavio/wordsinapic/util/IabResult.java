// Stand-in for the in-app billing helper's result of one billing call (see IabHelper).
package com.zallavio.wordsinapic.util;

public class IabResult {
    private final boolean success;
    private final String message;

    IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() { return success; }
    public boolean isFailure() { return !success; }
    public String getMessage() { return message; }
}
