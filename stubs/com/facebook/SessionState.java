// Stand-in for the Facebook SDK 3.x enum com.facebook.SessionState (the states the Session stand-in reports).
package com.facebook;

public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED
}
