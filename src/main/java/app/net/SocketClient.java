/*
 * Holds the single TCP connection to the server and reads packets from it on its own thread. run
 * first connects to the address in State.config[7] and [8] and falls back to a fixed server if
 * that fails. If both fail, it starts an HttpFetcher of type 10 to look up a new address and
 * exits. Once connected, it sends an opening packet chosen by mode, then loops reading framed
 * packets and passing each to Core.handleMessage until a read fails. send records the tick that
 * TickTask uses for idle pings, and close marks the client closed and returns the UI to screen 2.
 */
package app.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends Thread {
    public DataInputStream input;
    public OutputStream out;
    SocketConnection socket;
    /**
     * close sets this to 1. run checks it after the read loop so a client that has already been
     * closed does not also show "Connection lost!".
     */
    public int closed = 0;
    /**
     * Read once in run to choose the first packet: 1 sends login and 0 sends msg12. It must be set
     * before start, as HttpFetcher does.
     */
    public int mode = 0;

    public static String shortAddr = "";
    public static String localAddress = "";

    /**
     * Holds TickTask.ticks as of the last successful send. TickTask sends an idle ping when ticks
     * reaches exactly lastTick + 120.
     */
    public static int lastTick = 0;

    @Override
    public final void run() {
        SocketClient _this = this;
        String con = "";
        boolean connected = false;

        try {
            con = app.net.State.config[7] + ":" + app.net.State.config[8];
            _this.socket = (SocketConnection) Connector.open("socket://" + con );
            System.out.println("Connected at: " + con);
            _this.socket.setSocketOption(SocketConnection.RCVBUF, 60240);
            _this.socket.setSocketOption(SocketConnection.SNDBUF, 60240);
            connected = true;

            _this.out = _this.socket.openOutputStream();
            _this.input = _this.socket.openDataInputStream();
            localAddress = _this.socket.getLocalAddress();
        }
        catch (Exception ex) {
            // The socket is closed only to release a partly opened connection; any error from
            // that, including a socket that was never assigned, is ignored.
            connected = false;
            try {
                _this.socket.close();
            }
            catch (Exception ex2) {
            }
        }

        // Fall back to the default server
        if (!connected) {
            try {
                _this.socket = (SocketConnection) Connector.open(
                        "socket://server.example:20999");
                _this.socket.setSocketOption(SocketConnection.RCVBUF, 60240);
                _this.socket.setSocketOption(SocketConnection.SNDBUF, 60240);
                System.out.println("socket://server.example:20999");
                _this.out = _this.socket.openOutputStream();
                _this.input = _this.socket.openDataInputStream();
                localAddress = _this.socket.getLocalAddress();
                // Only the fallback path saves its address, in store slots 9 and 10; a successful
                // primary connection saves nothing.
                app.net.State.store.open();
                app.net.State.store.put("server.example", 9);
                app.net.State.store.put("20999", 10);
                app.net.State.store.save();
            }
            catch (Exception ex1) {
                // With both connections failed, the type 10 fetch may start a new SocketClient,
                // and this thread returns without entering the read loop.
                HttpFetcher ipChecker = new HttpFetcher(app.net.State.serverLookupUrl, 10, "");
                ipChecker.start();

                Core.showDialog("Info", "Searching new IP... ", "", "Back", 1);
                app.net.State.setScreen(2);
                return;
            }
        }

        // shortAddr is derived from the local address here, before msg11 can read it.
        shortAddr = Core.shorten(localAddress, 20);

        if (_this.mode == 1) {
            _this.send(MsgBuilder.login(app.net.State.config[5]));
            Core.showDialog("Login", "Logging in...", "", "Back", 1);
        }
        else if (_this.mode == 0) {
            _this.send(MsgBuilder.msg12(app.net.State.config[0], app.net.State.config[1], app.net.State.config[2], app.net.State.config[3],
                                        app.net.State.config[4]));
        }

        while ( (_this.socket != null) & (_this.input != null) &
               (_this.out != null)) {
            String message = "";

            try {
                // 4 header bytes, then the total packet size as a short
                byte[] header = new byte[4];
                _this.input.readFully(header);

                // The size counts the six header bytes, so the body is size - 6 bytes long; a size
                // of 14 leaves 8 bytes.
                int sizeinshort = _this.input.readShort();
                // A size below 6 would make the array length negative, so it ends the loop through
                // the catch instead.
                if (sizeinshort < 6) {
                    throw new IOException("Invalid packet size: " + sizeinshort);
                }
                byte[] content = new byte[sizeinshort - 6];
                _this.input.readFully(content);

                try {
                    // In the message string, the two size bytes are replaced by chars 1 and 2. ISO
                    // 8859-1 maps each byte to one char, and the platform default is used if that
                    // encoding fails.
                    message = (new String(header, "8859_1")) +
                        (char) 1 + (char) 2 +
                        (new String(content, "8859_1"));
                }
                catch (Exception ex) {
                    message = new String(header) + (char) 1 + (char) 2 +
                        (new String(content));
                }

                Core.handleMessage(message);
            }
            catch (Exception e) {
                // Any read or handler failure ends the loop and falls through to the closed check
                // below.
                e.printStackTrace();
                break;
            }
        }

        if (_this.closed == 0) {
            _this.close();
            Core.showDialog("Error", "Connection lost!", "", "Back", 0);
        }
    }

    public final void send(String toSend) {
        SocketClient _this = this;
        try {

            _this.out.write(toSend.getBytes());
            _this.out.flush();

            // Only successful writes move lastTick, and TickTask measures idle time from it.
            lastTick = TickTask.ticks;
        }
        catch (Exception ex) {
            // A failed write shows the reason, then close returns the UI to screen 2 and marks the
            // client closed.
            Core.showDialog("Error", "Error while writing to socket , reason :  " +
                ex.getMessage(),
                "", "Back", 0);

            app.net.State.setScreen(2);
            _this.close();
        }
    }

    public final void close() {
        SocketClient _this = this;
        try {
            // The flag is set before any stream is closed, so run sees it even if one of the
            // closes throws.
            _this.closed = 1;
            _this.input.close();
            _this.out.close();
            _this.socket.close();

            _this.input = null;
            _this.out = null;
            _this.socket = null;

            app.net.State.connected = false;

            app.net.State.setScreen(2);
            max99.canv.repaint();
        }
        catch (Exception ex) {
            // When closing fails partway, the fields are not nulled and State.connected is not
            // cleared, but the screen still returns to 2.
            app.net.State.setScreen(2);
            max99.canv.repaint();
        }
    }
}
