// Stand-in for Capacitor's Android host (com.getcapacitor), which no registry here serves as a jar.
package com.getcapacitor;

/** One call from the web layer: its options, and the way its result or rejection goes back to the caller. */
public class PluginCall {

    /** The caller's side: data on resolve, or the rejection message with null data. */
    public interface Receiver {
        void receive(JSObject data, String error);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String name) {
        // A number or boolean under this name comes back as its text here, whereas Capacitor's
        // PluginCall gives null for a value that is not a String.
        return data.optString(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        receiver.receive(result, null);
    }

    public void reject(String message) {
        receiver.receive(null, message);
    }
}
