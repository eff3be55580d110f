// Stand-in for the Tapstream SDK's com.tapstream.sdk.Tapstream: one instance from the start, events go nowhere.
package com.tapstream.sdk;

public class Tapstream {
    private static final Tapstream instance = new Tapstream();

    public static Tapstream getInstance() {
        return instance;
    }

    public void fireEvent(Event event) {
    }
}
