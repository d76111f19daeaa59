/*
 * Wraps a client object held by native Go code, identified by an integer reference number, and
 * every operation on it is a native call keyed by that number. Both constructors register the
 * number with Seq so the native object stays alive while this wrapper is reachable. The static
 * block makes Export load the native library first. Messages, send results and connection-state
 * changes come back through Handler and the two callback interfaces.
 */
package export;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {

    static {
        // Runs Export's static initializer, which loads the native library, before any native
        // method here can be called.
        Export.touch();
    }

    private final int refnum;

    /**
     * Called when this object is handed back to native code: it increments the Go-side reference
     * count so the object is not released while in use there, then returns the identifying number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Client(String host, long port, ReadyStateCallback stateCallback) { this.refnum = __NewClient(host, port, stateCallback); Seq.trackGoRef(refnum, this); }

    private static native int __NewClient(String host, long port, ReadyStateCallback stateCallback);

    /**
     * Wraps an existing reference number instead of creating a new native client.
     */
    Client(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }


    public native long getReadyState();


    public native String getRequestProperty(String key);
    public native void setRequestProperty(String key, String val);


    public native String getResponseProperty(String key);
    public native void setResponseProperty(String key, String val);


    public native void setMaxPayload(int val);


    public native void setRetryInterval(long val);


    public native void setTimeout(long val);

    public native void addMessageListener(String topic, Handler handler);

    public native void removeMessageListener(String topic);

    public native void asyncSend(String topic, byte[] data, RequestStatusCallback callback) throws Exception;

    public native void syncSend(String topic, byte[] data, RequestStatusCallback callback) throws Exception;

    public native void ping(long length, byte[] data, RequestStatusCallback callback) throws Exception;

    @Override public boolean equals(Object o) {
        // No fields are compared, so any two Client instances are equal.
        if (o == null || !(o instanceof Client)) {
            return false;
        }

        return true;
    }

    @Override public int hashCode() {
        // Arrays.hashCode of an empty array is 1, so every Client hashes to 1, which agrees with
        // equals.
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }
}
