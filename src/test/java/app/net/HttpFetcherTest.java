/*
 * Runs HttpFetcher threads of each request type against the local servers. It checks what each
 * leaves in State and Core and which packets the chat server received. Every test starts from
 * Program.start, which keeps the program connected and empties the queues. It also clears any
 * dialog, so that one left by an earlier test cannot satisfy an assertion.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import stubs.Servers;

public class HttpFetcherTest {
    private Servers servers;

    @Before
    public void start() throws Exception {
        servers = Program.start();
        Core.dialog = null;
    }

    private static void fetch(String url, int type, String name) throws InterruptedException {
        HttpFetcher fetcher = new HttpFetcher(url, type, name);
        fetcher.start();
        // Waits at most 10 seconds; the assertions then run whether or not the fetch has finished.
        fetcher.join(10000);
    }

    @Test
    public void type0TakesTheAddressFromTheAnswer() throws Exception {
        // Config 8 is emptied first, so the assertion proves that this fetch wrote the port from
        // the lookup answer.
        State.config[8] = "";
        fetch(servers.url("/lookup"), 0, "");
        assertEquals("127.0.0.1", State.config[7]);
        assertEquals("" + servers.chatPort(), State.config[8]);
    }

    @Test
    public void type1ShowsThePageInTheTabOfThatName() throws Exception {
        fetch(servers.url("/first"), 1, "news");
        int tabs = State.tabs.size();
        fetch(servers.url("/second"), 1, "news");
        // A second page under the same name must reuse its tab, not add one.
        assertEquals(tabs, State.tabs.size());
        assertEquals("news", State.tabs.elementAt(Core.tab));
        assertEquals(14, State.getScreen());
        assertTrue(Browser.view.page.contains("Page /second"));
        fetch(servers.url("/third"), 1, "");
        // An empty name still gets a tab, and its name begins with "[Browser".
        assertTrue(((String) State.tabs.elementAt(Core.tab)).startsWith("[Browser"));
    }

    @Test
    public void type2IsAHit() throws Exception {
        fetch(servers.url("/hit"), 2, "");
        assertEquals("/hit", servers.requests.poll());
    }

    // A page longer than the 80 bytes that type 2 reads, from a server that ends the connection when the fetch closes it
    @Test
    public void type2ClosesTheConnectionOfALongPage() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new HttpFetcher("http://127.0.0.1:" + server.getLocalPort() + "/hit", 2, "").start();
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 200\r\nConnection: close\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[200]);
                // The test passes only if the fetch closes the connection before the 5 second
                // timeout, which ends the read loop. A timeout throws and fails the test.
                socket.setSoTimeout(5000);
                while (socket.getInputStream().read() != -1) {
                }
            }
        }
    }

    @Test
    public void type3SendsCat10Msg31() throws Exception {
        fetch(servers.url("/page"), 3, "");
        Servers.Packet packet = servers.next();
        assertEquals(31, packet.code);
        assertEquals(10, packet.category);
    }

    @Test
    public void type4ShowsTheCaptchaOfAValidAnswerOnly() throws Exception {
        fetch(servers.url("/captcha"), 4, "");
        assertEquals(1, State.captchaState);
        assertEquals(80, ImageFetcher.captcha.getWidth());
        assertNull(Core.dialog);
        assertEquals(0, State.progress);
        // /other answers with a plain page, not one starting "valid*", and the fetch must then set
        // captchaState back to 0.
        fetch(servers.url("/other"), 4, "");
        assertEquals(0, State.captchaState);
    }

    @Test
    public void type5ShowsTryAgainAsAnErrorThenScreen6() throws Exception {
        // Config 58 is set beforehand so that the last assertion proves the fetch empties it.
        State.config[58] = "code";
        fetch(servers.url("/register?code=wrong"), 5, "");
        assertEquals("wrong code, try again", Core.dialog[1]);
        assertEquals(6, State.getScreen());
        assertEquals("", State.config[58]);
    }

    @Test
    public void type10RefusesTheAddressInUse() throws Exception {
        // The lookup answers with the same port that config 8 already holds, which type 10 must
        // report as a failure to connect.
        State.config[8] = "" + servers.chatPort();
        fetch(servers.url("/lookup"), 10, "");
        assertEquals("Unable to connect to server, try again after some time", Core.dialog[1]);
    }

    @Test
    public void type30ShowsTheAnswerAndSendsItWithMsg190() throws Exception {
        fetch(servers.url("/debug"), 30, "");
        assertEquals("debug", Core.dialog[0]);
        Servers.Packet packet = servers.next();
        assertEquals(190, packet.code);
        // The packet carries the dialog text and then the fixed string "7o7o7o".
        assertEquals(Arrays.asList(Core.dialog[1], "7o7o7o"), packet.values);
    }

    @Test
    public void unreachableUrlIsAnError() throws Exception {
        // Nothing listens on deadPort, so the connection fails.
        fetch("http://127.0.0.1:" + Program.deadPort() + "/", 0, "");
        assertEquals("Error while retrieving contents ", Core.dialog[1]);
    }
}
