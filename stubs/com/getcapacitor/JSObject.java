// Stand-in for Capacitor's Android host (com.getcapacitor), which no registry here serves as a jar.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the web layer and a plug-in; put throws no checked exception. */
public class JSObject extends JSONObject {

    /**
     * getString here throws on a missing key; Capacitor's JSObject gives null.
     */
    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
