/*
 * Notified when a connection opens, reports an error, or closes.
 */
package export;

public interface ReadyStateCallback {
    void onOpen();
    void onError(String error);
    void onClose();
}
