/*
 * Starts the MIDlet once per JVM and keeps it connected to the local chat server for every test.
 * The system class loader makes the program's statics the same ones the tests read. Later calls
 * reconnect when a test has left the client disconnected or pointed elsewhere. Every call empties
 * the packet and request queues, so a test sees only its own traffic.
 */
package app.net;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.microemu.app.Headless;

import stubs.Servers;

// The stand-ins and the MIDlet, started once in MicroEmulator in this JVM with a JAD that points at them
final class Program {
    static Servers servers;
    static Servers.Packet first;

    static synchronized Servers start() throws Exception {
        if (servers == null) {
            servers = new Servers(0, 0);
            Headless.main(new String[] { "--appclassloader", "system", "app.net.max99",
                                         "--propertiesjad", jad(servers, servers.chatPort()).getPath() });
            // The first packet after start is the login built from the JAD; it is kept for
            // ProgramTest.
            first = servers.next();
        }
        if (Core.client.socket == null || !State.connected) {
            State.config[7] = "127.0.0.1";
            State.config[8] = "" + servers.chatPort();
            Core.client = new SocketClient();
            Core.client.start();
            // Drains the login packet of the new connection.
            servers.next();
        }
        waitFor(() -> State.connected);
        servers.packets.clear();
        servers.requests.clear();
        return servers;
    }

    static File jad(Servers servers, int chatPort) throws Exception {
        // The target directory must already exist.
        File jad = File.createTempFile("max99", ".jad", new File("target"));
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: max99, , app.net.max99\nMIDlet-Name: max99\nMIDlet-Vendor: test\n"
                      + "MIDlet-Version: 1.0\nConfig-0: mail\nConfig-1: pass\nConfig-2: 10.0.0.2\n"
                      + "Config-3: 5060\nConfig-4: md5\nConfig-5: user\nConfig-7: 127.0.0.1\n"
                      + "Config-8: " + chatPort + "\nLookup-URL: " + servers.url("/lookup") + "\n");
        }
        return jad;
    }

    static int deadPort() throws Exception {
        // Binds a free port and closes it at once, so nothing listens there afterwards unless
        // something else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 10 seconds, then fails with an AssertionError.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
