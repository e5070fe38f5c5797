// Stand-in for Capacitor's PluginCall: the call's data, and its one result as a future.
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> result = new CompletableFuture<>();

    /**
     * Capacitor's PluginCall also takes a message handler, plug-in id, callback id and method
     * name; this one takes only the data.
     */
    public PluginCall(JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result.complete(value);
    }

    public void reject(String message) {
        result.completeExceptionally(new Exception(message));
    }

    public CompletableFuture<JSObject> getResult() {
        return result;
    }
}
