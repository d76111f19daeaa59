// The one short example: a chat over one topic.
package example;

import export.*;
import java.util.Scanner;

public class Example implements Handler, RequestStatusCallback {

    /**
     * A null payload prints only the label; other bytes are decoded with the platform default
     * charset.
     */
    static void print(String what, byte[] b) { System.out.println(what + (b == null ? "" : new String(b))); }

    public void handle(byte[] topic, byte[] data) { print("pushed: ", data); }
    public void onSuccess(byte[] topic, byte[] data) { print("reply: ", data); }
    public void onError(long errorCode, String error) { print("error: " + error, null); }
    public void onStart() {}
    public void onEnd() {}

    public static void main(String[] args) throws Exception {
        // args[0] is the host and args[1] the port, parsed as a long.
        Client c = new Client(args[0], Long.parseLong(args[1]), null);
        // Subscribing to the topic in args[2] routes messages pushed on it to handle.
        c.addMessageListener(args[2], new Example());
        while (c.getReadyState() != Export.OPEN) Thread.sleep(100);
        // Each input line is sent on that topic, one syncSend at a time, until input ends.
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) c.syncSend(args[2], in.nextLine().getBytes(), new Example());
        System.exit(0);
    }
}
