/*
 * Checks HttpClientFactory.send and SocksSniffer against small fake servers on a loopback
 * ServerSocket. Each test first submits the server side to the thread pool, then acts as the
 * client on the test thread. Where the server's side of the exchange is checked, its Callable
 * returns what it saw through a Future.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NetworkTest {

    /**
     * A cached pool gives each fake server its own thread, so it can block on accept or read while
     * the test thread is the client; tearDown interrupts any still running.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ServerSocket server;

    public NetworkTest() throws IOException {
        // Port 0 takes any free port; the ten-second timeout makes a blocked accept fail instead
        // of hanging a test whose client never connects.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws IOException {
        pool.shutdownNow();
        server.close();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // ISO-8859-1 maps each byte to one char, so the check sees exactly the bytes read; reading
        // stops right after the empty line and leaves any body in the stream.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        return head.toString("ISO-8859-1");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) out.write(b);
        return out.toString("ISO-8859-1");
    }

    /**
     * getTarget answers null, only the Expect header has a value, and recordSent ignores its time.
     */
    private static StreamBackedPart request(final String method, final String uri, final String body,
            final String expect) {
        return new StreamBackedPart() {
            public InetSocketAddress getTarget() { return null; }
            public String getMethod() { return method; }
            public String getUri() { return uri; }
            public String getVersion() { return "HTTP/1.1"; }
            public byte[] getRequestBody() { return body.getBytes(StandardCharsets.ISO_8859_1); }
            public String getRequestHeader(String name) { return name.equals("Expect") ? expect : null; }
            public void recordSent(long time) { }
        };
    }

    @Test
    public void sendsARequestAndJoinsAnUnaskedForContinue() throws Exception {
        Future<String> seen = pool.submit(new Callable<String>() {
            public String call() throws Exception {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    String head = readHead(in);
                    byte[] body = new byte[3];
                    new DataInputStream(in).readFully(body);
                    // The 100 Continue is unasked for; the asserts expect the client to keep it
                    // and the 200 head together in one header and hand back only the five body
                    // bytes.
                    s.getOutputStream().write(("HTTP/1.1 100 Continue\r\n\r\n"
                            + "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello").getBytes(StandardCharsets.ISO_8859_1));
                    return head + new String(body, StandardCharsets.ISO_8859_1);
                }
            }
        });
        String uri = "http://localhost:" + server.getLocalPort() + "/up?x=1";
        StreamBackedResponse response = new HttpClientFactory().send(null, request("POST", uri, "abc", null), false);

        String header = new String(response.getResponseHeader(), StandardCharsets.ISO_8859_1);
        assertEquals("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n", header);
        assertEquals("hello", readAll(response.getContent()));
        String sent = seen.get(10, TimeUnit.SECONDS);
        // The absolute URI must reach the server as path and query only, here /up?x=1.
        assertTrue(sent, sent.startsWith("POST /up?x=1 HTTP/1.1\r\n"));
        assertTrue(sent, sent.contains("Content-Length: 3\r\n") && sent.endsWith("\r\n\r\nabc"));
    }

    @Test
    public void aContinueTheRequestAskedForIsHandedBack() throws Exception {
        pool.submit(new Callable<Void>() {
            public Void call() throws Exception {
                Socket s = server.accept();
                readHead(s.getInputStream());
                // Only an interim answer is written, with the socket left open; with Expect:
                // 100-continue the test expects status 100 and no content.
                s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return null;
            }
        });
        String uri = "http://localhost:" + server.getLocalPort() + "/";
        StreamBackedResponse response = new HttpClientFactory().send(null, request("PUT", uri, "", "100-continue"), false);
        assertEquals("100", response.getStatus());
        assertNull(response.getContent());
    }

    /** Records what a SocksSniffer hands on, and reads the first line the client sent after. */
    private Future<String> sniff() {
        return pool.submit(new Callable<String>() {
            public String call() throws Exception {
                // The one-element array carries the handler's result out of the anonymous class;
                // it is read right after connect returns.
                final String[] got = new String[1];
                Socket accepted = server.accept();
                new SocksSniffer(new TargetedSocketHandler() {
                    public void connect(Socket socket, InetSocketAddress target) throws IOException {
                        byte[] line = new byte[5];
                        // Exactly five bytes, the length of both payload prefixes ("hello", "GET
                        // /"), so the sniffer must pass them on unconsumed.
                        new DataInputStream(socket.getInputStream()).readFully(line);
                        got[0] = target + " " + new String(line, StandardCharsets.ISO_8859_1);
                        socket.close();
                    }
                }, true).connect(accepted);
                return got[0];
            }
        });
    }

    @Test
    public void negotiatesWithASocks5Client() throws Exception {
        Future<String> handedOn = sniff();
        try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, server.getLocalSocketAddress()))) {
            // Through a SOCKS proxy an unresolved address makes the JDK send the host name, so the
            // sniffer sees example.test rather than an IP.
            client.connect(InetSocketAddress.createUnresolved("example.test", 8080), 10000);
            client.getOutputStream().write("hello".getBytes(StandardCharsets.ISO_8859_1));
            // Some JDKs print an unresolved address as example.test/<unresolved>:8080; removing
            // the marker makes every form read example.test:8080.
            assertEquals("example.test:8080 hello", handedOn.get(10, TimeUnit.SECONDS).replace("/<unresolved>", ""));
        }
    }

    @Test
    public void passesOtherTrafficThrough() throws Exception {
        Future<String> handedOn = sniff();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            OutputStream out = client.getOutputStream();
            out.write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Plain HTTP names no destination: the null target concatenates to "null".
            assertEquals("null GET /", handedOn.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void extendedHandlerIsBothHandlers() {
        ExtendedHandler handler = new ExtendedHandler() {
        };
        assertTrue(handler instanceof BodyChunk && handler instanceof BaseHandler);
    }
}
