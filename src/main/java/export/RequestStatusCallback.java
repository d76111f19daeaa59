/*
 * Reports a request's start, success bytes, error code, and end.
 */
package export;

public interface RequestStatusCallback {
    void onSuccess(byte[] topic, byte[] data);
    void onError(long errorCode, String error);
    void onStart();
    void onEnd();
}
