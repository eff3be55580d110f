// Stand-in for the Facebook SDK 3.x interface com.facebook.model.OpenGraphAction: an Open Graph action to share.
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
    void setType(String type);

    void setProperty(String name, Object value);
}
