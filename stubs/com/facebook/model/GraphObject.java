// Stand-in for the Facebook SDK 3.x interface com.facebook.model.GraphObject: a Graph answer wrapping its JSON.
// Factory.create makes an empty one of any GraphObject interface whose setters (setType, setProperty) fill the JSON.
package com.facebook.model;

import java.lang.reflect.Proxy;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    final class Factory {
        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            final JSONObject json = new JSONObject();
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass },
                    (proxy, method, args) -> {
                        if (method.getName().equals("setProperty")) {
                            json.put((String) args[0], args[1]);
                        } else if (method.getName().equals("setType")) {
                            json.put("type", args[0]);
                        }
                        return method.getName().equals("getInnerJSONObject") ? json : null;
                    }));
        }
    }
}
