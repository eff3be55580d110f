// Stand-in for the Tapstream SDK's com.tapstream.sdk.Event.
package com.tapstream.sdk;

public class Event {
    public Event(String name, boolean oneTimeOnly) {
    }
}
