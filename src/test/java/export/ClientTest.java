/*
 * Runs the Client against a server process started once on port 9100 and records every callback as
 * text in one shared log that tests search or compare exactly. open() connects, waits for the
 * "open;" entry and clears the log, so later assertions see only that test's callbacks.
 */
package export;

import static org.junit.Assert.*;

import org.junit.*;

public class ClientTest implements Handler, ReadyStateCallback, RequestStatusCallback {

    static Process server;
    final StringBuffer log = new StringBuffer();
    final byte[] ab = "ab".getBytes();

    @BeforeClass public static void start() throws Exception { server = new ProcessBuilder("target/server", ":9100").start(); }

    @AfterClass public static void stop() { server.destroy(); }

    public void handle(byte[] topic, byte[] data) { log.append("push " + new String(topic) + new String(data)); }
    public void onOpen() { log.append("open;"); }
    public void onError(String error) { log.append("error;"); }
    public void onClose() {}
    /**
     * Topic and data are joined with no separator, so a reply on "t" carrying "ab" logs "tab"; a
     * null topic logs only the data.
     */
    public void onSuccess(byte[] topic, byte[] data) { log.append(topic == null ? "" : new String(topic)).append(new String(data)); }
    public void onError(long errorCode, String error) { log.append(errorCode + error); }
    public void onStart() { log.append("start;"); }
    public void onEnd() { log.append(";end"); }

    void waitFor(String s) throws Exception {
        // Polls up to 150 times at 50 ms, about 7.5 s, before the assertion fails.
        for (int i = 0; i < 150 && !log.toString().contains(s); i++) Thread.sleep(50);
        assertTrue(log.toString().contains(s));
    }

    Client open() throws Exception {
        Client c = new Client("127.0.0.1", 9100, this);
        waitFor("open;");
        log.setLength(0);
        return c;
    }

    @Test public void connect() throws Exception {
        assertEquals(Export.OPEN, open().getReadyState());
        Export.newClient("127.0.0.1", 9100, this);
        waitFor("open;");
        // Nothing is expected to listen on port 1, so the connect should report an error and end
        // CLOSED.
        Client c = new Client("127.0.0.1", 1, this);
        waitFor("error;");
        assertEquals(Export.CLOSED, c.getReadyState());
        assertThrows(Exception.class, () -> c.syncSend("t", ab, this));
    }

    @Test public void send() throws Exception {
        Client c = open();
        c.asyncSend("t", ab, this);
        waitFor("start;tab;end");
        c.setRequestProperty("code", "7");
        c.setRequestProperty("error", "bad");
        c.syncSend("t", ab, this);
        // The request properties code "7" and error "bad" should turn the second reply into
        // onError, logged as "7bad".
        assertEquals("start;tab;endstart;7bad;end", log.toString());
        c.setResponseProperty("error", "e");
        assertEquals("7e", c.getResponseProperty("code") + c.getResponseProperty("error"));
    }

    @Test public void ping() throws Exception {
        Client c = open();
        c.ping(3, ab, this);
        c.ping(1, ab, this);
        // ping(3, "ab") is expected to answer "ab" padded with one zero byte, and ping(1) only
        // "a"; the ";" comes from onEnd.
        waitFor("ab\0;");
        waitFor("a;");
    }

    @Test public void listeners() throws Exception {
        Client a = open(), b = open();
        b.addMessageListener("t", this);
        a.syncSend("t", ab, this);
        waitFor("push tab");
        b.removeMessageListener("t");
        log.setLength(0);
        a.syncSend("t", ab, this);
        b.syncSend("u", ab, this);
        // After removal, neither a's send on "t" nor b's send on "u" may reach handle.
        assertFalse(log.toString().contains("push"));
    }

    @Test public void setTimeout() throws Exception {
        Client c = open();
        c.setRetryInterval(100);
        c.setTimeout(300);
        c.ping(1, null, this);
        // The test expects timeout errors followed by reopening, twice in a row.
        waitFor("error;open;error;open;");
    }

    @Test public void checks() throws Exception {
        Client c = open();
        c.setMaxPayload(2);
        c.syncSend("t", ab, this);
        // A 3-byte payload exceeds the max of 2 set above, while 2 bytes pass.
        assertThrows(Exception.class, () -> c.asyncSend("t", new byte[3], this));
        assertThrows(Exception.class, () -> c.asyncSend("t", ab, null));
        assertThrows(Exception.class, () -> c.ping(-1, ab, this));
    }
}
