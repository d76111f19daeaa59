/*
 * Receives messages for a topic, with topic and payload as bytes.
 */
package export;

public interface Handler {
    void handle(byte[] topic, byte[] data);
}
