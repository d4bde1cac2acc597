/*
 * Checks the program end to end against the local servers. It covers the login sent from the JAD,
 * how a received packet changes the screen, how the client rejects a short packet, the framing of
 * long values, the fallback address, and the address saved for the next start. The last test runs
 * the program in two separate JVMs sharing one home directory, so the second run reads the record
 * store the first one wrote.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

import stubs.Servers;

public class ProgramTest {
    @Test
    public void startShowsTheCanvasAndSendsMsg12FromTheJad() throws Exception {
        Program.start();
        assertTrue(max99.canv.isShown());
        assertEquals(12, Program.first.code);
        // These values are Config-0 to Config-4 of the JAD that Program writes.
        assertEquals(Arrays.asList("mail", "pass", "10.0.0.2", "5060", "md5"), Program.first.values);
    }

    @Test
    public void answerLeavesTheProgramConnectedOnScreen5WithItsText() throws Exception {
        Program.start();
        State.connected = false;
        State.setScreen(0);
        // Type 1 starts the progress bar; handleMessage must close this dialog because its text is
        // "Logging in...".
        Core.showDialog("Login", "Logging in...", "", "Back", 1);
        Core.client.send(MsgBuilder.msg100("friend"));
        Program.waitFor(() -> State.connected);
        assertEquals(5, State.getScreen());
        assertNull(Core.dialog);
        // The chat server answers with "ok", the code and the values, and that answer becomes the
        // status line.
        assertEquals("ok 100: friend", State.marqueeFullText);
        assertEquals(State.marqueeFullText, State.notice);
    }

    @Test
    public void packetSizeUnderSixClosesTheConnection() throws Exception {
        Program.start();
        try (ServerSocket server = new ServerSocket(0)) {
            State.config[8] = "" + server.getLocalPort();
            Core.client = new SocketClient();
            Core.client.start();
            try (Socket socket = server.accept()) {
                // The two size bytes say 5, less than the 6 header bytes themselves.
                new DataOutputStream(socket.getOutputStream()).write(new byte[] { (byte) 0x99, 12, 0, 1, 0, 5 });
                Core.client.join(5000);
            }
        }
        assertEquals(1, Core.client.closed);
        assertFalse(State.connected);
        assertEquals(2, State.getScreen());
    }

    @Test
    public void packetLayoutCarriesLongValuesAndTheirBase64() throws Exception {
        Servers servers = Program.start();
        char[] chars = new char[256];
        // 256 copies of é need the high length byte, since 256 is 1 then 0. Their ISO-8859-1 byte
        // 0xE9 is above 127, so the test also covers unsigned byte handling.
        Arrays.fill(chars, '\u00e9');
        String value = new String(chars);
        Core.client.send(MsgBuilder.cat6Msg1(value));
        Servers.Packet packet = servers.next();
        assertEquals(1, packet.code);
        assertEquals(6, packet.category);
        assertEquals(value, packet.values.get(0));
        assertEquals(Base64.getEncoder().encodeToString(value.getBytes("ISO-8859-1")), packet.values.get(2));
    }

    @Test
    public void fallbackToServerExampleSavesItsAddress() throws Exception {
        Program.start();
        Servers fallback = new Servers(20999, 0);
        try {
            // A dead Config-8 port makes the client try server.example on port 20999, where the
            // second Servers listens.
            State.config[8] = "" + Program.deadPort();
            Core.client = new SocketClient();
            Core.client.start();
            assertEquals(12, fallback.next().code);
            State.store.open();
            assertEquals("server.example", State.store.get(9));
            assertEquals("20999", State.store.get(10));
        }
        finally {
            // Closing frees port 20999, which the last test needs to find empty.
            Core.client.close();
            fallback.close();
        }
    }

    // Nothing at Config-7:Config-8 nor at server.example:20999: the lookup, login(Config-5) in mode 1,
    // and the looked up address is the one the next start connects to
    @Test
    public void lookupLogsInAndItsAddressIsUsedAtTheNextStart() throws Exception {
        Servers servers = new Servers(0, 0);
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        String jad = Program.jad(servers, Program.deadPort()).getPath();
        Process run = start(home, jad);
        try {
            Servers.Packet login = servers.next();
            assertEquals(10, login.code);
            assertEquals("user", login.values.get(0));
            // Leaves the program a second after its login before it is killed, since the second
            // run relies on what the first one saved.
            Thread.sleep(1000);
        }
        finally {
            run.destroy();
            run.waitFor();
        }
        run = start(home, jad);
        try {
            // Packet 12 on the looked-up port shows that the second run took the saved address
            // over the dead port in the JAD.
            assertEquals(12, servers.next().code);
        }
        finally {
            run.destroy();
            servers.close();
        }
    }

    private static Process start(File home, String jad) throws Exception {
        // A home of its own gives each test run a fresh file record store. ISO-8859-1 fixes the
        // default encoding the program's byte and string conversions use, and the hosts file under
        // stubs supplies name lookups. All output goes to program.log.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
                                  "-Djava.awt.headless=true", "-Duser.home=" + home, "-Djdk.net.hosts.file=stubs/hosts",
                                  "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
                                  "--rms", "file", "--appclassloader", "system", "app.net.max99", "--propertiesjad", jad)
            .redirectErrorStream(true).redirectOutput(new File(home, "program.log")).start();
    }
}
