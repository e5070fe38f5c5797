// Stand-in for Capacitor's JSObject: a JSONObject whose puts throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor's JSObject gives null from getString for a missing key; this one throws JSONException.
 */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return putObject(name, value);
    }

    @Override
    public JSObject put(String name, long value) {
        return putObject(name, value);
    }

    public JSObject put(String name, String value) {
        return putObject(name, value);
    }

    private JSObject putObject(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
