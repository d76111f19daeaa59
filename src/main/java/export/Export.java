/*
 * Holds the package's constants and native entry points, and loads the native library before
 * anything else in the package runs. Its static block calls Seq.touch and then _init, and Client
 * calls touch to trigger that block. The nested proxy classes wrap callback objects implemented on
 * the Go side, so Java code holding one calls back through native methods keyed by its reference
 * number.
 */
package export;

import go.Seq;

public abstract class Export {

    private Export() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    static {
        Seq.touch(); // for loading the native library
        // Because _init is native, it must run after Seq.touch. In the reverse order the call
        // would fail, since the library would not yet be loaded.
        _init();
    }


    /**
     * Ready-state codes 0 to 3, for comparison with the long that Client.getReadyState returns.
     */
    public static final long CONNECTING = 0L;

    public static final long OPEN = 1L;

    public static final long CLOSING = 2L;

    public static final long CLOSED = 3L;

    public static final long MaxPayload = 1048576L;

    public static final String Version = "1.0";

    /**
     * NewClient 创建并返回一个客户端
     *
     * @return Client 客户端
     */
    public static native Client newClient(String host, long port, ReadyStateCallback stateCallback);

    /**
     * A Handler implemented in Go. handle forwards to the native object named by refnum, and
     * trackGoRef keeps that object alive while this wrapper is reachable.
     */
    private static final class proxyHandler implements Seq.Proxy, Handler {
        private final int refnum;
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        proxyHandler(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        @Override public native void handle(byte[] topic, byte[] data);
    }

    private static final class proxyReadyStateCallback implements Seq.Proxy, ReadyStateCallback {
        private final int refnum;
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        proxyReadyStateCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        @Override public native void onOpen();
        @Override public native void onError(String error);
        @Override public native void onClose();
    }

    /**
     * Same pattern as proxyHandler, so each of the four callbacks calls into the Go
     * implementation.
     */
    private static final class proxyRequestStatusCallback implements Seq.Proxy, RequestStatusCallback {
        private final int refnum;
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        proxyRequestStatusCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        @Override public native void onSuccess(byte[] topic, byte[] data);
        @Override public native void onError(long errorCode, String error);
        @Override public native void onStart();
        @Override public native void onEnd();
    }

}
