// Stand-in for the Facebook SDK 3.x class com.facebook.FacebookException: the error a dialog reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
